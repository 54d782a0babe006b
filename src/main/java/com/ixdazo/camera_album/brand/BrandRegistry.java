package com.ixdazo.camera_album.brand;

import com.ixdazo.camera_album.brand.canon.CanonBrandHandler;
import com.ixdazo.camera_album.brand.nikon.NikonBrandHandler;
import com.ixdazo.camera_album.brand.panasonic.PanasonicBrandHandler;
import com.ixdazo.camera_album.brand.sony.SonyBrandHandler;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 品牌注册中心 —— 管理 {@link CameraBrand} 与对应
 * {@link BrandHandler} 实现的映射。
 * <p>
 * 内置 Canon/Nikon/Sony/Panasonic 四个 handler，调用 {@link #register} 可替换或新增。
 */
public final class BrandRegistry {

    /**
     * The class only has static members, so no instances are created.
     */
    private BrandRegistry() {}

    /**
     * LinkedHashMap keeps registration order. Vendor lookup returns the first matching handler,
     * and getAllVendorIds lists IDs in that order.
     */
    private static final Map<CameraBrand, BrandHandler> handlers = new LinkedHashMap<>();

    static {
        // These defaults are registered once, when the class loads. Registering an existing brand
        // again replaces its handler but keeps its original position.
        register(new CanonBrandHandler());
        register(new NikonBrandHandler());
        register(new SonyBrandHandler());
        register(new PanasonicBrandHandler());
    }

    /**
     * 注册品牌处理器。同一品牌重复注册会替换已有实现。
     * 可在运行时替换 handler —— 新调用方会自动使用新实现。
     */
    public static void register(BrandHandler brandHandler) {
        handlers.put(brandHandler.getBrand(), brandHandler);
    }

    /** 移除品牌处理器。 */
    public static void unregister(CameraBrand cameraBrand) {
        // Removing a brand that is not registered does nothing.
        handlers.remove(cameraBrand);
    }

    /** 按品牌标识获取 handler */
    public static BrandHandler getHandler(CameraBrand cameraBrand) {
        return handlers.get(cameraBrand);
    }

    /** 按 USB Vendor ID 获取 handler，未找到返回 null */
    public static BrandHandler getHandlerByVendorId(int vendorId) {
        // This is a linear scan. If two handlers report the same vendor ID, the earlier-registered
        // one always wins.
        for (BrandHandler value : handlers.values())
            if (value.getVendorId() == vendorId) return value;
        return null;
    }

    /** 当前注册的品牌是否支持给定的 UsbDevice vendorId */
    public static boolean isSupportedVendor(int vendorId) {
        return getHandlerByVendorId(vendorId) != null;
    }

    /** 返回所有已注册 handler 的 USB Vendor ID */
    public static int[] getAllVendorIds() {
        // The array length equals the handler count. A vendor ID shared by two handlers appears
        // twice.
        int[] ids = new int[handlers.size()];
        int i = 0;
        for (BrandHandler value : handlers.values()) {
            ids[i++] = value.getVendorId();
        }
        return ids;
    }
}
