/*
 * Static data-access helpers for three tables: saved locations, lost events, and Bluetooth devices
 * keyed by address. Each method builds a parameterized SQL string and passes it with String
 * arguments to the SQLiteOperater singleton, so values are bound rather than spliced into the SQL
 * text. Writes turn numbers and booleans into text first. Reads walk the returned Cursor, allow
 * for a null cursor, close it, and fall back to a fixed default when no row matches. Boolean
 * settings round-trip as the words true and false, written by string concatenation and read back
 * with Boolean.valueOf.
 */
package com.fb.antiloss.database;

import android.database.Cursor;

import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.entity.Location;
import com.fb.antiloss.entity.Lost;
import com.fb.antiloss.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteDataController {

    
    /**
     * Stamps the row with the current local time as yyyy-MM-dd HH:mm:ss and stores coordinates as
     * text, for example 31.5 becomes "31.5"; the id comes from the table's autoincrement.
     */
    public static void recordLocation(double latitude,double lontitude,String address,String name,String deviceaddress){
        String sql="INSERT INTO location_tb (latitude,lontitude,address,time,name,deviceaddress) VALUES (?,?,?,?,?,?)";
        SQLiteOperater.getInstance().insertBySql(sql, new String[]{String.valueOf(latitude),String.valueOf(lontitude),address,DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"),name,deviceaddress});
    }
    
    /**
     * Same column layout and timestamp as recordLocation, but into lost_tb, so the two histories
     * stay separate and are read by different methods.
     */
    public static void recordLost(double latitude,double lontitude,String address,String name,String deviceaddress){
        String sql="INSERT INTO lost_tb (latitude,lontitude,address,time,name,deviceaddress) VALUES (?,?,?,?,?,?)";
        SQLiteOperater.getInstance().insertBySql(sql, new String[]{String.valueOf(latitude),String.valueOf(lontitude),address,DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"),name,deviceaddress});
    }
    
    /**
     * Deletes by a row id such as the ones getAllLocationRecord reads back; an id with no row
     * deletes nothing.
     */
    public static void deleteLocationRecord(int id){
        String sql="delete from location_tb where id=?";
        SQLiteOperater.getInstance().deleteBySql(sql, new String[]{String.valueOf(id)});
    }
    /**
     * Removes the device's settings row only; location and lost rows that carry the same
     * deviceaddress are left in place.
     */
    public static void deleteBleDevice(String address){
        String sql="delete from ble_device_tb where address=?";
        SQLiteOperater.getInstance().deleteBySql(sql, new String[]{address});
    }
    
    public static void deleteLostRecord(int id){
        String sql="delete from lost_tb where id=?";
        SQLiteOperater.getInstance().deleteBySql(sql, new String[]{String.valueOf(id)});
    }
    
    /**
     * 得到所有走失记录
     * @return
     */
    public static List<Lost> getAllLostRecord(){
        // Descending id puts the most recently inserted record first.
        String sql="select * from lost_tb order by id DESC";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, null);
        List<Lost> losts=new ArrayList<Lost>();
        Lost lost;
        // The null check guards against a null cursor from queryBySql; an empty table just skips
        // the loop, so callers get an empty list, never null.
        while(cursor!=null&&cursor.moveToNext()){
            lost=new Lost();
            lost.setId(cursor.getInt(cursor.getColumnIndex("id")));
            // Coordinates come back as strings, exactly as recordLost wrote them.
            lost.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
            lost.setLontitude(cursor.getString(cursor.getColumnIndex("lontitude")));
            lost.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            lost.setTime(cursor.getString(cursor.getColumnIndex("time")));
            lost.setName(cursor.getString(cursor.getColumnIndex("name")));
            lost.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceaddress")));
            losts.add(lost);
        }
        // Closing after the loop releases the cursor; the null check again covers a missing
        // cursor.
        if(cursor!=null){
            cursor.close();
        }
        return losts;
    }
    
    /**
     * 获取所有位置记录
     * @return
     */
    public static final List<Location> getAllLocationRecord(){
        // Same newest-first order and row mapping as getAllLostRecord, applied to location_tb.
        String sql="select * from location_tb order by id DESC";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, null);
        List<Location> locations=new ArrayList<Location>();
        Location location;
        while(cursor!=null&&cursor.moveToNext()){
            location=new Location();
            location.setId(cursor.getInt(cursor.getColumnIndex("id")));
            location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
            location.setLontitude(cursor.getString(cursor.getColumnIndex("lontitude")));
            location.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            location.setTime(cursor.getString(cursor.getColumnIndex("time")));
            location.setName(cursor.getString(cursor.getColumnIndex("name")));
            location.setDeviceAddress(cursor.getString(cursor.getColumnIndex("deviceaddress")));
            locations.add(location);
        }
        if(cursor!=null){
            cursor.close();
        }
        return locations;
    }
    
    
    /**
     * Only tests whether any row exists; the cursor is closed on both the found and the not-found
     * path before returning.
     */
    public static boolean isBleDeviceExist(String address){
        String sql="select id from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        if(cursor!=null&&cursor.moveToNext()){
            cursor.close();
            return true;
        }
        if(cursor!=null){
            cursor.close();
        }
        return false;
    }
    
    
    /**
     * address is declared unique in ble_device_tb, so inserting an address that is already stored
     * breaks that constraint; isBleDeviceExist can check first. The other settings columns take
     * the table defaults.
     */
    public static void addBleDevice(String address,String name){
        String sql="insert into ble_device_tb(address,name) values(?,?)";
        SQLiteOperater.getInstance().insertBySql(sql, new String[]{address,name});
    }
    
    /**
     * Sets name and iconPath together, so a caller changing only one must pass the current value
     * of the other.
     */
    public static void updateBleDevice(String address,String name,String iconPath){
        String sql="update ble_device_tb set name=?,iconPath=? where address=?";
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{name,iconPath,address});
    }
    
    /**
     * Renames every location record of this device, keeping history rows in step with a renamed
     * device.
     */
    public static void upDaterecordLocationName(String address,String name){
        String sql="update location_tb set name=? where deviceaddress=?";
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{name,address});
    }
    public static void upDaterecordLostName(String address,String name){
        String sql="update lost_tb set name=? where deviceaddress=?";
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{name,address});
    }
    
    /**
     * 更新防丢失是否开启，防丢失灯是否开启，防丢失声音大小
     * @param isAntilossOn
     * @param isAntilossLightOn
     * @param antilossVolume
     */
    public static void updateBleDeviceAntilossLightAndVolume(String address,boolean isAntilossOn,boolean isAntilossLightOn,int antilossVolume){
        String sql="update ble_device_tb set isAntilossOn=?,isAntilossLightOn=?,antilossVolume=? where address=?";
        // Concatenating with an empty string turns false into "false" and 7 into "7"; the boolean
        // text is what the getters parse back, and SQLite's integer affinity stores the numeric
        // text as a number.
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{isAntilossOn+"",isAntilossLightOn+"",antilossVolume+"",address});
    }
    
    
    public static void updateBleDeviceFindLightAndVolume(String address,boolean isFindLightOn,int findVolume){
        String sql="update ble_device_tb set isFindLightOn=?,findVolume=? where address=?";
        // Same text conversion as updateBleDeviceAntilossLightAndVolume, for the isFindLightOn and
        // findVolume columns.
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{isFindLightOn+"",findVolume+"",address});
    }
    /**
     * 更新防丢失铃声
     * @param address
     * @param antilossRing
     */
    public static void updateBleDeviceAntilossRing(String address,int antilossRing){
        String sql="update ble_device_tb set antilossRing=?  where address=?";
        // The ring value is stored as given and read back unchanged by getBleDeviceAntilossRing.
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{antilossRing+"",address});
    }
    
    /**
     * 更新查找铃声
     * @param address
     * @param findRing
     */
    public static void updateBleDeviceFindRing(String address,int findRing){
        String sql="update ble_device_tb set findRing=?  where address=?";
        SQLiteOperater.getInstance().updateBySql(sql, new String[]{findRing+"",address});
    }
    
    /**
     * 根据蓝牙地址获取蓝牙设备信息
     * @param address 蓝牙设备地址
     * @return
     */
    public static BleDevice getBleDevice(String address){
        String sql="select * from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // Stays null when no row has this address, so callers must check for null.
        BleDevice bleDevice=null;
        if(cursor!=null&&cursor.moveToNext()){
            // Only id, address, name and iconPath are copied; the alert settings are read through
            // their own getters.
            bleDevice=new BleDevice();
            bleDevice.setId(cursor.getInt(cursor.getColumnIndex("id")));
            bleDevice.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            bleDevice.setName(cursor.getString(cursor.getColumnIndex("name")));
            bleDevice.setIconPath(cursor.getString(cursor.getColumnIndex("iconPath")));
        }
        if(cursor!=null){
            cursor.close();
        }
        return bleDevice;
    }
    /**
     * 根据蓝牙地址获取设备ID
     * @param address
     * @return
     */
    public static int getBleDeviceId(String address){
        String sql="select id from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // 0 is returned for an unknown address; autoincrement ids start at 1, so 0 never names a
        // stored device.
        int id=0;
        if(cursor!=null&&cursor.moveToNext()){
            id=cursor.getInt(cursor.getColumnIndex("id"));
        }
        if(cursor!=null){
            cursor.close();
        }
        return id;
    }
    /**
     * 根据蓝牙地址获取查找灯是否开启
     * @param address
     * @return
     */
    public static boolean getBleDeviceFindLight(String address){
        String sql="select isFindLightOn from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        boolean isFindLightOn=false;
        if(cursor!=null&&cursor.moveToNext()){
            // Boolean.valueOf gives true only for the text true in any letter case; any other
            // stored text, or null, gives false.
            isFindLightOn=Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isFindLightOn")));
        }
        if(cursor!=null){
            cursor.close();
        }
        return isFindLightOn;
    }
    
    /**
     * 根据蓝牙地址获取防丢灯是否开启
     * @param address
     * @return
     */
    public static boolean getBleDeviceAntilossLight(String address){
        String sql="select isAntilossLightOn from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // false is also the result when no row matches the address.
        boolean isAntilossLightOn=false;
        if(cursor!=null&&cursor.moveToNext()){
            isAntilossLightOn=Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isAntilossLightOn")));
        }
        if(cursor!=null){
            cursor.close();
        }
        return isAntilossLightOn;
    }
    
    /**
     * 根据蓝牙地址获取防丢音量值
     * @param address
     * @return
     */
    public static int getBleDeviceAntilossVolume(String address){
        String sql="select antilossVolume from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // 5 is only the fallback for a missing row; a stored row returns its own column value.
        int antilossVolume=5;
        if(cursor!=null&&cursor.moveToNext()){
            antilossVolume=cursor.getInt(cursor.getColumnIndex("antilossVolume"));
        }
        if(cursor!=null){
            cursor.close();
        }
        return antilossVolume;
    }
    
    /**
     * 根据蓝牙地址获取查找音量值
     * @param address
     * @return
     */
    public static int getBleDeviceFindVolume(String address){
        String sql="select findVolume from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // Fallback 5 only for an unknown address, matching the antiloss volume getter.
        int findVolume=5;
        if(cursor!=null&&cursor.moveToNext()){
            findVolume=cursor.getInt(cursor.getColumnIndex("findVolume"));
        }
        if(cursor!=null){
            cursor.close();
        }
        return findVolume;
    }
    
    /**
     * 获取防丢音乐
     * @param address
     * @return
     */
    public static int getBleDeviceAntilossRing(String address){
        String sql="select antilossRing from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // This fallback of 5 applies only when no row matches; a row inserted by addBleDevice
        // carries the table default of 0 instead.
        int antilossRing=5;
        if(cursor!=null&&cursor.moveToNext()){
            antilossRing=cursor.getInt(cursor.getColumnIndex("antilossRing"));
        }
        if(cursor!=null){
            cursor.close();
        }
        return antilossRing;
    }
    
    /**
     *获取查找音乐
     * @param address
     * @return
     */
    public static int getBleDeviceFindRing(String address){
        String sql="select findRing from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // Same rule as the antiloss ring: 5 for an unknown address, the column default 0 for a
        // freshly inserted row.
        int findRing=5;
        if(cursor!=null&&cursor.moveToNext()){
            findRing=cursor.getInt(cursor.getColumnIndex("findRing"));
        }
        if(cursor!=null){
            cursor.close();
        }
        return findRing;
    }
    
    /**
     * 根据蓝牙地址：检车防丢失是否开启
     * @param address
     * @return
     */
    public static boolean getBleDeviceAntilost(String address){
        String sql="select isAntilossOn from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // Parsed the same way as the light flags, so only stored text reading true yields true.
        boolean isAntilossOn=false;
        if(cursor!=null&&cursor.moveToNext()){
            isAntilossOn=Boolean.valueOf(cursor.getString(cursor.getColumnIndex("isAntilossOn")));
        }
        if(cursor!=null){
            cursor.close();
        }
        return isAntilossOn;
    }
    
    /**
     * 根据蓝牙地址获取蓝牙设备名称
     * @param address
     * @return
     */
    public static String getBleDeviceName(String address){
        String sql="select name from ble_device_tb where address=?";
        Cursor cursor=SQLiteOperater.getInstance().queryBySql(sql, new String[]{address});
        // An unknown address yields an empty string rather than null.
        String name="";
        if(cursor!=null&&cursor.moveToNext()){
            name=cursor.getString(cursor.getColumnIndex("name"));
        }
        if(cursor!=null){
            cursor.close();
        }
        return name;
    }
    
}
