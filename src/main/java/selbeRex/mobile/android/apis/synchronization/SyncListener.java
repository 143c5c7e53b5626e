package selbeRex.mobile.android.apis.synchronization;

/**
 * 同步事件监听端口接口。
 * 
 */
public interface SyncListener {
	/**
	 * 同步过程中的状态信息。
	 * 
	 * @param currentStep
	 *           当前步骤。
	 * @param totalSteps
	 *           同步操作的总步骤数。
	 * @param processInfo
	 *           同步过程中的信息。
	 */
	public void onProgress(int currentStep, int totalSteps, String processInfo);

	/**
	 * Reports a change on one instance together with its processStep value.
	 */
	public void onChange(SyncInstance syncInstance, int processStep);
}
