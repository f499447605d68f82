/*
 * Mutable progress and settings kept as package-private fields. lastBestTime starts at -1, and
 * MenuHooks formats it as a time only when it is above zero.
 */
package net.brateto.hardbike;

public class GameStatic {
	int versionCode = 0;
	boolean isTimeMode = false;
	boolean soundOn = true;
	float lastBestTime = -1, lastBestDistance = 0, lastPercent = 0;
	int lastCheckPoint = 0;
	float currentTimeAtCheckPoint = 0;
	long gamePlayedTimeMode = 0;
	long gamePlayedDistanceMode = 0;
	long gamePlayedTotal = 0;
	String worldBestTime = "?";
	String worldBestDistance = "?";
	boolean timeModeCompleted = false;
	boolean practiceCompleted = false;
	
	
	/**
	 * Besides the checkpoint fields this also zeroes gamePlayedTimeMode, while the other play
	 * counters are kept.
	 */
	void resetCheckPoint(){
		lastCheckPoint = 0;
		currentTimeAtCheckPoint = 0;
		lastPercent = 0;
		gamePlayedTimeMode = 0;
	
	}
	
	void updateNewCheckPoint(int point, float time){
		lastCheckPoint = point;
		currentTimeAtCheckPoint = time;
	}
}
