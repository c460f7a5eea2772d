/*
 * Personnel records stored through LitePal, with static helpers that look up, list, count and
 * create them and pick the account currently in use. Each lookup catches any exception and returns
 * null. Lists come back newest first by the time field. getCurrentPersonnel builds on
 * getAllPersonnel: a single stored account is used directly, and with several it looks up the id
 * held in ConfigUtils.
 */
package com.belvolix.blasttools.model;

import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.TimeUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class Personnel extends DataSupport {

    private int id;
    private String name = "";
    private String identityCard = "";
    private String phone = "";
    private String time;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    public void setIdentityCard(String identityCard) {
        this.identityCard = identityCard;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public static Personnel getPersonnel(int id){
        try{
            // The true flag asks LitePal to load associated data eagerly; an unknown id or a query
            // failure yields null.
            return DataSupport.find(Personnel.class, id, true);
        }catch (Exception e){
            return null;
        }
    }

    public static Personnel getPersonnel(String identityCard){
        try{
            // When several rows share an identity card, ordering by time descending makes
            // findFirst return the most recently saved one.
            return DataSupport.where("identityCard = ?", identityCard).order("time desc").
                    findFirst(Personnel.class, true);
        }catch (Exception e){
            return null;
        }
    }

    public static List<Personnel> getAllPersonnel(){
        try{
            return DataSupport.order("time desc").find(Personnel.class, true);
        }catch (Exception e){
            return null;
        }
    }

    public static int getAllPersonnelCount(){
        List<Personnel> pList = getAllPersonnel();
        // getAllPersonnel signals a query failure with null, so a failure counts as zero here
        // rather than throwing.
        if(pList == null){
            return 0;
        }else{
            return pList.size();
        }
    }

    public static boolean savePersonnel(String name, String identityCard){
        Personnel personnel = new Personnel();
        personnel.setName(name);
        personnel.setIdentityCard(identityCard);
        // Phone is always stored as empty here, and the time stamp is taken at save time so that
        // the time-ordered queries place this record first.
        personnel.setPhone("");
        personnel.setTime(TimeUtil.getCurrentTimeStringHaveDivider());
        return personnel.save();
    }

    /**
     * 获取当前使用账号
     */
    public static Personnel getCurrentPersonnel(){
        List<Personnel> personnelList = getAllPersonnel();
        if(personnelList.size() == 0) {
            return null;
        }else if(personnelList.size() == 1){
            // 系统只有一个账号，将默认为当前账号
            return personnelList.get(0);
        }else{
            // 系统有多个账号，则取配置中保存的账号作为当前账号
            return Personnel.getPersonnel(ConfigUtils.getPersonnelId());
        }
    }
}
