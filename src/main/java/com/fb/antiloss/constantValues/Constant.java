/*
 * Shared constants for the app: alert action names, folders under external storage, a device-name
 * filter with its on/off switch, and three fixed distance values.
 */
package com.fb.antiloss.constantValues;

import android.os.Environment;

import java.io.File;

public interface Constant {

	String ACTION_ALERT_PLAY="ACTION_ALERT_PLAY";
	String ACTION_ALERT_STOP="ACTION_ALERT_STOP";
	String ACTION_ALERT_ALLSTOP="ACTION_ALERT_ALLSTOP";
	



	/**
	 * SD卡根目录路径
	 */
    public static final String SD_CARD_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath(); 
    /**
     * Built from SD_CARD_PATH, which is read once when the interface is initialized, so both
     * folders keep that path.
     */
    String DIR_AUTIO_RECODER= SD_CARD_PATH+File.separator+"antiloss"+File.separator+"recode";
    /**
     * 图片文件存储路径
     */
    public static final String DIR_IMAGES = SD_CARD_PATH + File.separator+"antiloss"+File.separator+"images";



    
    String 	FILTER_NAME ="ulay";
    String 	DISPLAY_NAME="ulay";
    String 	FILTER_NAME2 ="ulay";
    boolean IS_FILTER_NAME =true;

	int int_dis_far=3;
	int int_dis_centre=0;
	int int_dis_near=-2;
	
	
	
}
