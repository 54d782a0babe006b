// Stand-in for androidx.viewbinding (an AAR that Maven Central does not serve).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
