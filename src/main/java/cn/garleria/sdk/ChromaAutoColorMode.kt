/*
 * Enumerates four auto-color modes; the code here attaches no behavior to them.
 */
package cn.garleria.sdk

enum class ChromaAutoColorMode {
    IDENTITY,
    MEAN_PRESET,
    ON_DEVICE_CNN,
    CLOUD_VLM,
}
