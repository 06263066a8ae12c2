/*
 * Holds one selected-pictures row as a serializable bean. ID, Pics and DiaryID are read and
 * written through their getters and setters.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

public class SelectedPicsView implements Serializable{
    @Transient
	private static final long serialVersionUID = 1L;
	@PrimaryKey
    private int ID;
    private String Pics;
    /**
     * DiaryID is a boxed Integer, so null means no value was set, which is different from 0.
     */
    private Integer DiaryID;
    /** 所属家庭和选入时间：本地表按它们查询和排序 */
    private int FID;
    private Date Time;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getPics() {
        return Pics;
    }

    public void setPics(String Pics) {
        this.Pics = Pics;
    }

    public Integer getDiaryID() {
        return DiaryID;
    }

    public void setDiaryID(Integer DiaryID) {
        this.DiaryID = DiaryID;
    }
    
}
