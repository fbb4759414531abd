/*
 * Identifies the running device once per process by matching substrings of Build.MODEL against
 * known model strings, and packs the result into one int. The low byte holds an operator code and
 * the second byte a model code. The query methods call initInfo before reading mInfo, so the first
 * query of any kind does the detection lazily, and later ones reuse the cached value. Callers then
 * test the packed value by masking it, by comparing it with single constants, or by ordering model
 * codes numerically.
 */
package com.almero.app.iconstyleagent;

import android.os.Build;

public class Model {
    static final String TAG = "IconStyle.Model";

    /**
     * Packed operator and model code, for example 0x1201 for a model code of 0x1200 combined with
     * operator 0x01. It is 0 until initInfo runs, and also stays 0 when no model string matches.
     * It is public and can be overwritten directly, which bypasses detection.
     */
    public static int mInfo;
    /**
     * Set once detection has run, so setModelInfo is evaluated at most once per loaded class,
     * unless mInfo is written directly.
     */
    private static boolean mLoaded = false;

    /* Operator Mask */
    public static final int OPERATOR_MASK = 0xff;
    /**
     * Operator codes occupy only the bits of OPERATOR_MASK, so they never overlap model codes and
     * can be OR-ed with them.
     */
    public static final int KT = 0x02;
    public static final int LG_U_PLUS = 0x03;

    /*Model Mask*/
    public static final int MODEL_MASK = 0xff00;
    /**
     * Model codes use only the second byte, with a zero low byte. Their numeric order does not
     * follow the digits in their names; for example, EF44 (0x1600) is larger than EF45 (0x1000).
     */
    public static final int EF10 = 0x0100;
    public static final int SP33 = 0x0400;
    public static final int EF12 = 0x0200;
    public static final int EF13 = 0x0300;
    public static final int EF14 = 0x0600;
    public static final int EF18 = 0x0500;
    public static final int EF30 = 0x0700;
    public static final int EF31 = 0x0800;
    public static final int EF32 = 0x0900;
    public static final int EF33 = 0x0a00;
    public static final int EF34 = 0x0b00;
    public static final int EF35 = 0x0c00;
    public static final int EF39 = 0x0d00;
    public static final int EF40 = 0x0e00;
    public static final int EF44 = 0x1600;
    public static final int EF45 = 0x1000;
    public static final int EF46 = 0x1100;
    public static final int EF47 = 0x1200;
    public static final int EF48 = 0x1900;
    public static final int EF49 = 0x1a00;
    public static final int EF50 = 0x1b00;
    public static final int EF51 = 0x1d00;
    public static final int EF52 = 0x1f00;
    public static final int EF52W = 0x2000;
    public static final int EF56 = 0x2100;
    public static final int EF57 = 0x2200;
    public static final int EF58 = 0x2300;
    public static final int EF59 = 0x2400;
    public static final int EF60 = 0x2500;
    public static final int EF61 = 0x2600;
    public static final int EF62 = 0x2700;
    public static final int EF63 = 0x2800;
    public static final int EF65 = 0x2900;
    public static final int EF67 = 0x2a00;
    /**
     * These four are operator codes for the low byte, declared here among the model codes.
     */
    public static final int ATT = 0x05;
    public static final int SK_TELECOM = 0x01;
    public static final int KDDI = 0x06;
    public static final int VERIZON = 0x04;
    /**
     * These are further model codes in the second byte.
     */
    public static final int SIRIUS_LTE	= 0x1C00;
    public static final int BLUEBIRD	= 0x1E00;
    public static final int PREMIA_V	= 0x1400;
    public static final int OSCAR = 0x1500;
    public static final int STAR_Q = 0x1300;
    public static final int PRESTO = 0x1700;
    public static final int MAGNUS = 0x1800;

    /**
     * Instances carry no state; constructing one only triggers the same static detection as the
     * query methods.
     */
    Model(){
    	initInfo();
    }
    
    /**
     * Each public query calls this first, so detection does not depend on the constructor having
     * run. The check and the assignment are not synchronized.
     */
    public static void initInfo() {
        if (mLoaded == false) {
            mInfo = setModelInfo();
            mLoaded = true;
        }
    }

    /**
     * Runs the branches in order and keeps the first match. Because contains is used, a string
     * that holds several of the listed fragments takes the earliest branch. Returns 0 when nothing
     * matches.
     */
    public static int setModelInfo() {
    	int info = 0;

        // Most branches accept either the retail model string or an alternate fragment, and OR one
        // model code with one operator code.
        if ((Build.MODEL.contains("IM-A690S"))) {
            info = Model.EF13 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A650S"))) {
            info = Model.EF12 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A830S"))) {
        	info = Model.EF47 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A830K"))) {
        	info = Model.EF45 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A830L"))) {
        	info = Model.EF46 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("STAR_Q")) || (Build.MODEL.contains("ADR910L")) ) {
            info = Model.STAR_Q | Model.VERIZON;
        } else if ((Build.MODEL.contains("PREMIA_V")) || (Build.MODEL.contains("ADR930L")) ) {
            info = Model.PREMIA_V | Model.VERIZON;
        } else if ((Build.MODEL.contains("OSCAR"))) {
            info = Model.OSCAR | Model.ATT;
        } else if ((Build.MODEL.contains("PRESTO"))){
            info = Model.PRESTO | Model.ATT;
        } else if ((Build.MODEL.contains("MAGNUS")) || (Build.MODEL.contains("PantechP9090") )) {
        	info = Model.MAGNUS | Model.ATT;
        } else if ((Build.MODEL.contains("IM-A840S"))) {
        	info = Model.EF44 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("SIRIUSLTE")) || (Build.MODEL.contains("PTL21")) ) {
        	info = Model.SIRIUS_LTE | Model.KDDI;
        } else if ((Build.MODEL.contains("IM-A850S")) || (Build.MODEL.contains("EF48S")) ) {
        	info = Model.EF48 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A850K")) || (Build.MODEL.contains("EF49K")) ) {
        	info = Model.EF49 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A850L")) || (Build.MODEL.contains("EF50L")) ) {
        	info = Model.EF50 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A860S")) || (Build.MODEL.contains("EF51S")) ) {
        	info = Model.EF51 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A860K")) || (Build.MODEL.contains("EF51K")) ) {
        	info = Model.EF51 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A860L")) || (Build.MODEL.contains("EF51L")) ) {
            info = Model.EF51 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A870S")) || (Build.MODEL.contains("EF52S")) ) {
            info = Model.EF52 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A870K")) || (Build.MODEL.contains("EF52K")) ) {
            info = Model.EF52 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A870L")) || (Build.MODEL.contains("EF52L")) ) {
        	info = Model.EF52 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("BLUEBIRD")) || (Build.MODEL.contains("ADR970L")) ) {
        	info = Model.BLUEBIRD | Model.VERIZON;
        } else if ((Build.MODEL.contains("EF52W"))) {
        	info = Model.EF52W | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A880S")) || (Build.MODEL.contains("EF56S")) ) {
        	info = Model.EF56 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A880K")) || (Build.MODEL.contains("EF57K")) ) {
        	info = Model.EF57 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A880L")) || (Build.MODEL.contains("EF58L")) ) {
        	info = Model.EF58 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A890S")) || (Build.MODEL.contains("EF59S")) ) {
        	info = Model.EF59 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A890K")) || (Build.MODEL.contains("EF59K")) ) {
        	info = Model.EF59 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A890L")) || (Build.MODEL.contains("EF59L")) ) {
        	info = Model.EF59 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A900S")) || (Build.MODEL.contains("EF60S")) ) {
        	info = Model.EF60 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A900K")) || (Build.MODEL.contains("EF61K")) ) {
        	info = Model.EF61 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A900L")) || (Build.MODEL.contains("EF62L")) ) {
        	info = Model.EF62 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A910S")) || (Build.MODEL.contains("EF63S")) ) {
        	info = Model.EF63 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A910K")) || (Build.MODEL.contains("EF63K")) ) {
            info = Model.EF63 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A910L")) || (Build.MODEL.contains("EF63L")) ) {
            info = Model.EF63 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A920S")) || (Build.MODEL.contains("EF65S")) ) {
            info = Model.EF65 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A930S")) || (Build.MODEL.contains("EF67S")) ) {
            info = Model.EF67 | Model.SK_TELECOM;
        } else if ((Build.MODEL.contains("IM-A930K")) || (Build.MODEL.contains("EF67K")) ) {
            info = Model.EF67 | Model.KT;
        } else if ((Build.MODEL.contains("IM-A930L")) || (Build.MODEL.contains("EF67L")) ) {
            info = Model.EF67 | Model.LG_U_PLUS;
        } else if ((Build.MODEL.contains("IM-A888S"))) {
            info = Model.EF67 | Model.SK_TELECOM;
        }
        
        return info;
    }

    //Info. functions
    public static int getModelInfo() {
    	// Returns the full packed value, model byte and operator byte together.
    	initInfo();
        return mInfo;
    }

    public static int getOperatorInfo() {
    	initInfo();
        // For 0x1201, masking keeps only 0x01.
        return mInfo & Model.OPERATOR_MASK;
    }

    public static boolean isDomestic() {
    	initInfo();
        // Only the three operator codes listed here count as domestic. An unmatched device has
        // operator 0 and returns false.
        switch (mInfo & Model.OPERATOR_MASK) {
            case Model.SK_TELECOM:
            case Model.KT:
            case Model.LG_U_PLUS:
                return true;
        }
        return false;
    }

    public static boolean isOverseas() {
        // True for every value that isDomestic rejects, including the undetected value 0.
        return !isDomestic();
    }

    public static boolean is(int modelInfo) {
    	initInfo();
        // Matches if the argument equals the whole packed value, just its operator byte, or just
        // its model byte. So one call can test for a specific device, a whole operator, or a model
        // on any operator. For 0x1201, both is(0x01) and is(0x1200) are true.
        if ( mInfo == modelInfo
        		|| (mInfo & Model.OPERATOR_MASK) == modelInfo
        		|| (mInfo & Model.MODEL_MASK) == modelInfo ) return true;
        else return false;
    }

	public static boolean isOver(int modelInfo) {
		initInfo();
		// Operator bits are dropped, so only the model byte takes part in the comparison.
		int currentModelInfo = mInfo & Model.MODEL_MASK;
        // This is a numeric comparison of codes, not of declaration order. With 0x2201,
        // isOver(0x2100) is true. An argument that still carries operator bits raises the
        // threshold, so for 0x2101 the result is false, because 0x2100 is less than 0x2101.
        if ( currentModelInfo >= modelInfo) return true;
        else return false;
    }
}
