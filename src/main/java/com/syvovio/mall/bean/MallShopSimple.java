/*
 * Describes one shop with its goods for Gson parsing and Java serialization. SerializedName maps
 * the JSON keys Name, ID and Goods onto shopName, shopId and shopGoods. The other fields are
 * matched by their own names. The check flag starts false and is kept with the shop.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MallShopSimple implements Serializable {
    /**
     * A fixed version id keeps serialized copies readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("Name")
    private String shopName;
    @SerializedName("ID")
    private int shopId;
    private String Image;
    /**
     * A byte holds only -128 to 127.
     */
    private byte Attribute;
    private String Phone;
    /**
     * Java serialization of a shop also needs this list and its MallGoodSimple elements to be
     * serializable.
     */
    @SerializedName("Goods")
    private List<MallGoodSimple> shopGoods;
    /**
     * Has no SerializedName, so only a JSON key spelled check would set it; otherwise parsing
     * leaves the initial false.
     */
    private boolean check=false;//本地
    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public byte getAttribute() {
		return Attribute;
	}

	public void setAttribute(byte attribute) {
		Attribute = attribute;
	}

	public List<MallGoodSimple> getShopGoods() {
		return shopGoods;
	}

	public void setShopGoods(List<MallGoodSimple> shopGoods) {
		this.shopGoods = shopGoods;
	}
	
	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
