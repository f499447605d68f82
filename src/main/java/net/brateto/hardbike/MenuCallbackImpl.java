/*
 * Routes menu callbacks to GameScreen. Actions go straight to handleAction, and an empty press key
 * starts, restarts or ends play depending on screen.state.
 */
package net.brateto.hardbike;

final class MenuCallbackImpl implements MenuCallback{

	final GameScreen screen;
	
	MenuCallbackImpl(GameScreen screen) {
		this.screen=screen;
	}
	
	@Override
	public final void onAction(String action){
		screen.handleAction(action);
	}
	
	@Override
	public final boolean onPress(String key) {
		boolean handled=false;
		// Only the empty key is handled. In state 4 the checkpoint is reset and the level
		// restarted before startGame. State 5 finishes practice but still returns false.
		if(key.equals("")){
			 if(screen.state==3 ||screen.state==2||screen.state==4){
				 if(screen.state==4){
					 screen.gameStatic.resetCheckPoint();
					 screen.restartLevel(); 
				 }
				 screen.startGame(); 
				 handled=true;
			 }else if(screen.state==5){
				 screen.finishPractice();
			 }
			}  
			return handled;
	}
}
