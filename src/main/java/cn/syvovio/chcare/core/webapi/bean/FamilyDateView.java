/*
 * Holds one dated entry as a serializable bean with plain getters and setters and no logic between
 * fields. Gson maps it to and from JSON, and annotations from the common database package tag ID
 * and the serial version field.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class FamilyDateView implements Serializable{
    @Transient
	private static final long serialVersionUID = 1L;
	@PrimaryKey
    private int ID;
    private int FID;
    private int UID;
    /**
     * Offset2 is a boxed Integer, so it stays null until set, unlike the int fields, which start
     * at 0. Callers must check for null before unboxing it.
     */
    private Integer Offset2;
    private String Name;
    /**
     * Type and Icon are bytes, so only values from -128 to 127 fit.
     */
    private byte Type;
    private byte Icon;
    private String Period;
    private boolean IsLunar;
    /**
     * Gson uses the same name when writing JSON, so the key is "Date" in both directions even
     * though the field is lowercase.
     */
    @SerializedName("Date") //SerializedName是gson中用来标记该字段在反序列化时对应的json字段名称
    private Date date;
    

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public int getFID() {
        return FID;
    }

    public void setFID(int FID) {
        this.FID = FID;
    }

    public int getUID() {
        return UID;
    }

    public void setUID(int UID) {
        this.UID = UID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getOffset2() {
        return Offset2;
    }

    public void setOffset2(Integer Offset2) {
        this.Offset2 = Offset2;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public byte getType() {
        return Type;
    }

    public void setType(byte Type) {
        this.Type = Type;
    }

    public byte getIcon() {
        return Icon;
    }

    public void setIcon(byte Icon) {
        this.Icon = Icon;
    }

    public String getPeriod() {
        return Period;
    }

    public void setPeriod(String Period) {
        this.Period = Period;
    }

    /**
     * The getter name isIsLunar comes from the bean rule of putting "is" before the boolean field
     * name IsLunar.
     */
    public boolean isIsLunar() {
        return IsLunar;
    }

    public void setIsLunar(boolean IsLunar) {
        this.IsLunar = IsLunar;
    }
}
