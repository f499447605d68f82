package net.brateto.hardbike;

/**
 * Receives menu slot events. The slot name arrives as the action or key string.
 */
public interface MenuCallback {
	

	/**
	 * @param action - Name of action triggered 
	 */
	public void onAction(String action);

	/**
	 * @return - True if the request was handled.
	 */
	boolean onPress(String key);

	
}
