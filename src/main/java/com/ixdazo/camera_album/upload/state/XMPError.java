/*
 * Named integer error codes for XMP metadata handling. The values are scattered over 0–9, 101–107
 * and 201–204, so compare against the constants.
 */
package com.ixdazo.camera_album.upload.state;

public interface XMPError {
    int UNKNOWN = 0;
    int BADSCHEMA = 101;
    int BADXPATH = 102;
    int BADOPTIONS = 103;
    int BADINDEX = 104;
    int BADPARAM = 4;
    int BADVALUE = 5;
    int BADXML = 201;
    int BADRDF = 202;
    int BADXMP = 203;
    int BADSTREAM = 204;
    int BADSERIALIZE = 107;
    int INTERNALFAILURE = 9;
}
