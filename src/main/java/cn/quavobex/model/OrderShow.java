/*
 * Holds one travel note written by a tourist. Title, text, time and read count are stored locally
 * under the server's keys, while the picture list, marked for JSON only, carries the attached
 * images. Title, content and images have setters for composing a note; createTime and readCount
 * are only read.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 游记
 * 
 */
public class OrderShow extends Persistent {
	@DatabaseField
	@SerializedName("user_code")
	private String userCode;// 游客编码
	@DatabaseField
	private String title;// 标题
	@DatabaseField
	private String content;// 内容
	@DatabaseField
	@SerializedName("create_time")
	private String createTime;// 创建时间
	@DatabaseField
	@SerializedName("read_count")
	private int readCount;// 阅读次数

	@ItemType(PicAttach.class)
	@SerializedName("list_attach")
	private List<PicAttach> imageList = new ArrayList<PicAttach>();// 图片

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getReadCount() {
		return readCount;
	}

	public List<PicAttach> getImageList() {
		return imageList;
	}

	public void setImageList(List<PicAttach> imageList) {
		this.imageList = imageList;
	}

}
