package cn.garleria.sdk

/**
 * 自动配色各处理阶段的诊断信息与参数快照。
 *
 * 包含强度门控、安全钳制、高光保护及光晕指标的诊断，以及高光保护前、主导增强前的 60 维参数。
 */
data class ChromaAutoColorStageDiagnostics(
    val strengthGate: NativeBridge.AutoColorStrengthGateDiagnostics60? = null,
    val safetyClamp: NativeBridge.AutoColorSafetyClampDiagnostics60? = null,
    val highlightProtector: NativeBridge.AutoColorHighlightProtectorDiagnostics60? = null,
    val haloMetrics: NativeBridge.AutoColorHaloMetrics? = null,
    val paramsPreProtector60: FloatArray? = null,
    val paramsPreDominantBoost60: FloatArray? = null,
)
