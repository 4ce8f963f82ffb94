/*
 * Records one user's application for a role or identity, keeping its review outcome and the
 * attached pictures. Scalar fields are stored via DatabaseField and bound from JSON. The picture
 * attachments are parsed from "list_attach" into a list that can also be extended with addAttachs.
 * The type and apprResult integers follow the code tables given in their field comments.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份申请记录
 * 
 */
public class IdentifyApplyRecord extends Persistent {

	/**
	 * 审核身份类型
	 *10特殊身份（例如老板、员工等）10-999
	 *20	导游
	 *21	百事通	
	 *100	导服
	 */
	@DatabaseField
	@SerializedName("i_type")
	private int type;

	/**
	 * Starts as an empty list so addAttachs works at once. It has no DatabaseField, unlike the
	 * scalar fields. After setAttachs(null), addAttachs would throw a NullPointerException.
	 */
	@ItemType(PicAttach.class)
	@SerializedName("list_attach")
	private List<PicAttach> attachs = new ArrayList<PicAttach>();

	/**
	 * Appends without any duplicate or null check.
	 */
	public void addAttachs(PicAttach att) {
		attachs.add(att);
	}

	public List<PicAttach> getAttachs() {
		return attachs;
	}

	public void setAttachs(List<PicAttach> attachs) {
		this.attachs = attachs;
	}

	@DatabaseField
	@SerializedName("user_code")
	// 用户编码
	private String userCode;

	/**
	 * remark has no SerializedName, so it binds under its own field name.
	 */
	@DatabaseField
	// 申请说明
	private String remark;

	@DatabaseField
	@SerializedName("appr_man")
	// 审核人编码
	private String apprMan;

	@DatabaseField
	@SerializedName("appr_time")
	// 审核时间
	private String apprTime;

	@DatabaseField
	@SerializedName("appr_result")
	// 审核结果 0：待审核; 1：审核完成; 2：审核时间到; 3：驳回(申请暂存 退回列表) 4:变更审核中 5:变更审核完成 6:变更审核驳回（可重新申请）
	// 7:终止（终结）
	private int apprResult;
	@DatabaseField
	@SerializedName("appr_remark")
	// 审核备注
	private String apprRemark;
	@DatabaseField
	@SerializedName("create_time")
	// 创建时间
	private String createTime;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getApprMan() {
		return apprMan;
	}

	public void setApprMan(String apprMan) {
		this.apprMan = apprMan;
	}

	public String getApprTime() {
		return apprTime;
	}

	public void setApprTime(String apprTime) {
		this.apprTime = apprTime;
	}

	public int getApprResult() {
		return apprResult;
	}

	public void setApprResult(int apprResult) {
		this.apprResult = apprResult;
	}

	public String getApprRemark() {
		return apprRemark;
	}

	public void setApprRemark(String apprRemark) {
		this.apprRemark = apprRemark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
