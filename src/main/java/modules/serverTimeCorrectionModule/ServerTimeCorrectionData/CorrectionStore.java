/*
 * Persists the correction offset in seconds and an on/off state in AppPreferences under encoded
 * keys. A missing state counts as on, and after resetCorrection the factor reads 0 until
 * enableCorrection.
 */
package modules.serverTimeCorrectionModule.ServerTimeCorrectionData;

import core.AppPreferences;

import modules.util.StringCodec;

public class CorrectionStore {

	public static int getCorrectionFactor(AppPreferences sp){
		if (sp.getBoolean(Keys.correctionFactorStateKey, true))
			return sp.getInt(Keys.correctionFactorKey,0);
		else
			return 0;
	}

	public static void setCorrectionFactor(AppPreferences sp, int correctionFactor){
		// Leaves the state untouched, so after a reset the new value stays hidden until
		// enableCorrection.
		sp.putInt(Keys.correctionFactorKey, correctionFactor);
	}

	public static void resetCorrection(AppPreferences sp){
		sp.putInt(Keys.correctionFactorKey, 0);
		sp.putBoolean(Keys.correctionFactorStateKey, false);
	}

	public static void enableCorrection(AppPreferences sp){
		sp.putBoolean(Keys.correctionFactorStateKey, true);
	}

	public static class Keys{
		private static final String correctionFactorKey = StringCodec.encode("correction_factor");
		private static final String correctionFactorStateKey = StringCodec.encode("correction_factor_state");
	}

}
