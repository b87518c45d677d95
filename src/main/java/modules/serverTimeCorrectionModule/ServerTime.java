/*
 * Keeps a whole-second offset between server and device clocks and applies it to millisecond
 * timestamps. setTimeCorrection stores server time minus system time through CorrectionStore;
 * getServerTime and correctTime read that offset back, may flip its sign, and add it times 1000 to
 * a time.
 */
package modules.serverTimeCorrectionModule;

import core.AppPreferences;

import exceptions.SDKNotInitializedException;

import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionStore;

import sdk.APIProvider;

public class ServerTime {

	/**
	 * Sign choice for correctTime(long); true by default, so that overload subtracts the stored
	 * offset.
	 */
	public static boolean negateCorrection = true;

	/**
	 * Sign choice used only by getServerTime; false by default, so mode 0 adds the offset.
	 */
	public static boolean negateCorrectionFlag = false;

	private static int applySign(boolean b, int num){
		int result = num;
		if (b){
			result *= -1;
		}
		return result;
	}

	/**
	 * 0: corrected time in ms; any other value: uncorrected system time in ms
	 */
	public static long getServerTime(int timeStampReturnType) throws SDKNotInitializedException{
		long regularTime = System.currentTimeMillis();
		int correctionFactor = CorrectionStore.getCorrectionFactor(AppPreferences.getInstance(APIProvider.getContext()));
		int correctedCorrectionFactor = applySign(negateCorrectionFlag,correctionFactor);

		long correctedTime=0;
		if (timeStampReturnType==0){
			// With factor 3 and no negation, 1000000 ms becomes 1003000 ms.
			correctedTime= regularTime + (1000*correctedCorrectionFactor);
		} else
		{
			correctedTime= regularTime;
		}
		return correctedTime; 
	}

	public static long correctTime(long regularTimeInMillis)
	{
		return correctTime(negateCorrection, regularTimeInMillis);
	}

	public static long correctTime(boolean negate, long regularTimeInMillis)
	{
		int correctionFactor = 0;
		try {
			correctionFactor = CorrectionStore.getCorrectionFactor(AppPreferences.getInstance(APIProvider.getContext()));
		} catch (SDKNotInitializedException e) {
			// The factor then stays 0, so the input is returned unchanged.
			e.printStackTrace();
		}
		//if negate then negate correction factor
		correctionFactor = applySign(negate, correctionFactor);
		return (regularTimeInMillis+(1000*correctionFactor));
	}



	public static void setTimeCorrection(long serverTimeInMillis) throws SDKNotInitializedException
	{
		// Integer division truncates toward zero: 1999 ms stores 1 and -1500 ms stores -1.
		long unixTimeCorrection = (serverTimeInMillis-System.currentTimeMillis())/1000L;
		int unixTimeCorrectionInt = new Long(unixTimeCorrection).intValue();
		CorrectionStore.setCorrectionFactor(AppPreferences.getInstance(APIProvider.getContext()), unixTimeCorrectionInt);
	}
}
