package selbeRex.mobile.android.apis.synchronization;

/**
 * 后台上传监控；App只保存其引用
 * 
 */
public class SyncMonitor {
}
