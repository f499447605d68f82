/*
 * Supplies GameScreen-specific menu behaviour. accepts decides per slot whether it is shown and,
 * on the main menu, sets the selection of the mode slots. localize replaces known slot keys with
 * text built from GameStatic and GameScreen values, and sounds go through GameScreen.playSound
 * with the menu volume offset added.
 */
package net.brateto.hardbike;

import com.esotericsoftware.spine.Slot;

import net.brateto.skeletonui.SlotResolver;
import net.brateto.util.MeasureUtil;

final class MenuHooks implements SlotResolver{

	final GameScreen screen;
	
	MenuHooks(GameScreen screen) {
		this.screen=screen;
	}
	
	@Override
	public final long playSound(String slotName, float volume) {
		// Adds GameScreen.menuSoundMark to the volume before calling playSound.
		return screen.playSound(slotName, volume + GameScreen.menuSoundMark, null, 0);
	}

	@Override
	public final boolean accepts(Slot slot, String slotName) {
		boolean handled = true;
		// A null name is always accepted. The sound toggle hides whichever of SoundOn or SoundOff
		// does not match the current setting.
		if(slotName!=null){
			 if(!screen.gameStatic.soundOn){
		    	 if("SoundOn".equals(slotName)){
		    		 handled=false;
		    	 }
		     }else{
		    	 if("SoundOff".equals(slotName)){
		    		 handled=false;
		    	 }  
		     }
			 if(slot!=null){
				 // In state 0 the slots of the current mode are deselected, and the other mode's
				 // slots are selected and grayed. For example, in time mode ModeDistance and
				 // bestdistance turn gray.
				 if(screen.state==0){
					 if(screen.gameStatic.isTimeMode){
				    	 if("ModeTime".equals(slotName) || "besttime".equals(slotName)){
				    		 slot.selected=false;
				    	 }else if("ModeDistance".equals(slotName) ||"bestdistance".equals(slotName)){
				    		 slot.selected=true;
				    		 slot.setSelectColor(com.badlogic.gdx.graphics.Color.GRAY);
				    	 } 
					 }else{
						 if("ModeDistance".equals(slotName) ||"bestdistance".equals(slotName)){
				    		 slot.selected=false;
				    	 }
				    	 if("ModeTime".equals(slotName) || "besttime".equals(slotName)){
				    		 slot.selected=true; 
				    		 slot.setSelectColor(com.badlogic.gdx.graphics.Color.GRAY);
				    	 }
					 }
				 } 
			 }
			   // newbest is shown only while screen.newBest is set.
			   if("newbest".equals(slotName)){
				   handled=screen.newBest;
			   }
		}
	    
		return handled;
	}

	@Override
	public final String localize(String slotKey) {
	    String localizedString = slotKey;
	    if("besttime".equals(slotKey)){
	    	// A positive best time is formatted as a time. Otherwise the last percentage shows, so
	    	// lastPercent 0.456 gives 45%.
	    	if(screen.gameStatic.lastBestTime >0){
	    		localizedString=MeasureUtil.formatTime(screen.gameStatic.lastBestTime);
	    	}else{
	    		localizedString=(int)(screen.gameStatic.lastPercent*100)+"%";
	    	}
	    }else if("bestdistance".equals(slotKey)){
	    	// Truncates to two decimals: 12.3456 times 100 is 1234.56, cast to 1234, then divided
	    	// back to 12.34, giving 12.34m.
	    	localizedString= (int)(screen.gameStatic.lastBestDistance*100.0f)/100.0f+"m";
	    }else if("distance".equals(slotKey)){
	    	if(screen.practiceActive){
	    		// Practice progress is capped at 100 percent. A distance of half of practiceGoal
	    		// gives Practice: 50%.
	    		localizedString="Practice: "+Math.min(100,(int)(screen.distance/GameScreen.practiceGoal*100))+"%";
	    	}else if(!screen.gameStatic.isTimeMode){
	    		localizedString= MeasureUtil.formatMeters(screen.distance);
	    	}else{
	    		localizedString=(int)(screen.gameStatic.lastPercent*100)+"%";
	    	}
	    	
	    }else if("lastbest".equals(slotKey)){
	    	// In time mode lastbest keeps the raw key as its text, as do keys not matched by any
	    	// branch.
	    	if(!screen.gameStatic.isTimeMode){
	    		localizedString= (int)(screen.gameStatic.lastBestDistance*100.0f)/100.0f+"m";
	    	}
	    }else if("time".equals(slotKey)){
	    	localizedString=MeasureUtil.formatTime(screen.raceTime);
	    }else if("worlddistance".equals(slotKey)){
	    	localizedString=screen.gameStatic.worldBestDistance;
	    }else if("worldtime".equals(slotKey)){
	    	localizedString=screen.gameStatic.worldBestTime;
	    }
	    return localizedString;
	}

}
