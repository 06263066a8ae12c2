/*
 * Plain holder whose path list starts empty rather than null.
 */
package com.syvovio.activity.photo.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册文件夹：名字和其中图片的路径。
 */
public class PhotoFolder {
	public String name;
	public List<String> paths = new ArrayList<String>();
}
