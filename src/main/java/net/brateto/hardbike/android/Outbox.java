package net.brateto.hardbike.android;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import net.brateto.tiled.Base64;

/**
 * Scores and achievement flags waiting for upload, plus the last world scores, stored in one local
 * file.
 */
public class Outbox {
	/**
	 * 1000 * 60 * 5 = 300,000 ms, so world scores are requested at most every 5 minutes after a
	 * successful load.
	 */
	static final long REQUEST_WORD_SCORE_PERIOD = 1000 * 60 * 5;
	
	static final String FILE_NAME = "data/outboad";
    private static Json json = new Json();

	static final String rand = "random1231ert";

    /**
     * True, if the 100-meters achievement was reached.
     */
    boolean score100 = false;

    /**
     * True, if the 200-meters achievement was reached.
     */
    boolean score200 = false;

    /**
     * True, if the 500-meters achievement was reached.
     */
    boolean score500 = false;

    /**
     * True, if the 1000-meters achievement was reached.
     */
    boolean score1000 = false;

    /**
     * True, if the 2000-meters achievement was reached.
     */
    boolean score2000 = false;

    /**
     * The best time score that needs to be submitted to Google Games. Negative,
     * if nothing needs to be submitted.
     */
    float scoreTime = -1;

    /**
     * The best distance score that needs to be submitted to Google Games.
     * Negative, if nothing needs to be submitted.
     */
    float scoreDistance = -1;
	
    /** The best time score that was pulled from Google Games. */
    String lastWorldTime = "?";

    /** The best distance score that was pulled from Google Games. */
    String lastWorldDistance = "?";
    
    /**
     * Zero at first, so the first request is always allowed. It is set only by bestWorldReceived.
     */
    long lastRequestScoreTime;

    /**
     * Check if there is anything to upload to Google Games.
     *
     * @return True, if there is nothing, otherwise false.
     */
    boolean isEmpty() {
        // Non-positive scores count as nothing pending, matching the -1 sentinel.
        return !score100 && !score200 && !score500 && !score1000 && !score2000 &&
            scoreTime <= 0 && scoreDistance <= 0;
    }

    /** Save all the current data to the local storage. */
    public static void saveLocal(Outbox outbox, Context context) {
        try {
        	// Fields are written by name, so renaming a field changes the file format. Steps:
        	// JSON, Base64, then xorCrypt with a key made from the package name and rand.
        	String text = json.prettyPrint(outbox);
            
            text = Base64.encode(text);

            byte[] data = text.getBytes();
            byte[] crypt = data.clone();

            byte[] pass = (context.getPackageName() + rand).getBytes();

            Base64.xorCrypt(data, crypt, pass);
            
            FileHandle localFile = Gdx.files.local(FILE_NAME);
            localFile.writeBytes(crypt, false);
        } catch (Exception e) {
            // Game can operate without local save
        }
    }

    /** Load all the data from the local storage. */
    public static Outbox loadLocal(Context context) {
    	Outbox outbox;
        try {
            FileHandle localFile = Gdx.files.local(FILE_NAME);

            byte[] data = localFile.readBytes();
            byte[] decrypt = data.clone();

            byte[] pass = (context.getPackageName() + rand).getBytes();

            Base64.xorCrypt(data, decrypt, pass);

            String text = new String(decrypt);
            
            text = Base64.decode(text);

            outbox = json.fromJson(Outbox.class, text);
        } catch (Exception e) {
            // Any failure, including a missing file on first run or changed key parts, resets
            // everything to defaults.
            outbox = new Outbox();
        }
        return outbox;
    }
    
    /**
     * Save the high score for time or distance.
     *
     * @param time  {@code true}, if the best time should be saved, {@code false}
     *              if the highest distance should be saved.
     * @param score The score to be compared and saved.
     */
    public void updateLeaderboards(boolean time, float score) {
        if (time) {
        	// Time: lower is better. Distance: higher is better. Negative means unset, so any
        	// score replaces it. Example: -1, then 42.5, then 50 keeps 42.5.
        	if (scoreTime < 0 || score < scoreTime) {
        		scoreTime = score;
        	}
        } else {
        	if (scoreDistance < 0 || score > scoreDistance) {
        		scoreDistance = score;
        	}
        }
	}

	/**
     * Set flags to save the achievement states that were reached.
     *
     * @param score the distance that was reached.
     */
	public void updateArchievements(float score) {
		// Thresholds add up: 750 sets the 100, 200 and 500 flags. Flags are only set here and are
		// cleared in uploadPendingScores.
		if (score >= 100) {
			score100 = true;
		}
		if (score >= 200) {
			score200 = true;
		}
		if (score >= 500) {
			score500 = true;
		}
		if (score >= 1000) {
			score1000 = true;
		}
		if (score >= 2000) {
			score2000 = true;
		}
	}

	boolean allowRequesWorldScore() {
		return System.currentTimeMillis() >= lastRequestScoreTime + REQUEST_WORD_SCORE_PERIOD;
	}

	public void bestWorldReceived() {
		lastRequestScoreTime = System.currentTimeMillis();		
	}
}
