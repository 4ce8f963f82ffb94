/*
 * Models one node of a data-dictionary tree. Nodes are stored by DatabaseField, keyed by seq, and
 * parsed from upper-case JSON keys. A node points to its parent through parentSeqCode, which holds
 * the parent's seqCode. Children can also be nested directly in the children list, filled from
 * JSON or through addChildren. Equality goes by seqCode rather than seq, and toString yields the
 * node's display name.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Case;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;
import com.fenvoto.di.json.annotations.Unique;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典目录 数据字典分类、项清单
 * 
 */
public class Dictionary extends Case {

	/**
	 * seq is the database id and is also marked unique. equals() ignores it and compares seqCode.
	 */
	@DatabaseField(id = true)
	@SerializedName("SEQ")
	// 数据字典编号
	@Unique
	private int seq;
	@DatabaseField
	@SerializedName("SEQ_CODE")
	// 数据字典编码
	private String seqCode;
	/**
	 * Holds the seqCode of the parent node, not its seq. Matching a child to its parent must use
	 * that code.
	 */
	@DatabaseField
	@SerializedName("PARENT_SEQ_CODE")
	// 父数据字典编码
	private String parentSeqCode;
	@DatabaseField
	@SerializedName("NODE_NAME")
    // 目录名称 字典项名称
	private String nodeName;
	@DatabaseField
	@SerializedName("NODE_URL")
	// 目录链接
	private String nodeUrl;
	@DatabaseField
	@SerializedName("ICON_URL")
	// ICO链接
	private String iconUrl;
	/**
	 * The field is named isOpen, so the accessors are isOpen() and setOpen(). The same pattern
	 * holds for isQuick.
	 */
	@DatabaseField
	@SerializedName("IS_OPEN")
	// 是否启用
	private boolean isOpen;
	@DatabaseField
	@SerializedName("IS_QUICK")
	private boolean isQuick;
	@DatabaseField
	@SerializedName("ORDER_CODE")
	// 排序码
	private String orderCode;
	@DatabaseField
	@SerializedName("HAS_CHILD")
	//是否有子目录
	private boolean hasChild;
	@DatabaseField
	@SerializedName("HAS_EDIT")
	//是否可编辑
	private boolean hasEdit;
	@DatabaseField
	@SerializedName("HAS_DEL")
	//是否可删除
	private boolean hasDel;
	@DatabaseField
	@SerializedName("HAS_MOVE")
	//是否可移动
	private boolean hasMove;
    @DatabaseField
	@SerializedName("item_desc")
    private String itemDesc;
    @DatabaseField
	@SerializedName("area_code")
	private String areaCode;

	/**
	 * This count is stored as its own column. Nothing in this class keeps it in step with
	 * children.size().
	 */
	@DatabaseField
	@SerializedName("CHILDREN_NUMBER")
	// 目录子目录数量
	private int childrenNumber;
	@DatabaseField
	@SerializedName("TREE_TYPE")
	//目录类型
	private int treeType;
	@DatabaseField
	@SerializedName("NODE_DEEP")
	//目录深度
	private int nodeDeep;
	@DatabaseField
	@SerializedName("NODE_ORDER")
	//目录排列顺序
	private int nodeOrder;
	public Dictionary() {
	}

	/**
	 * Sets only the code and the label. Every flag stays false and every number stays 0.
	 */
	public Dictionary(String seqCode, String nodeName) {
		this.seqCode = seqCode;
		this.nodeName = nodeName;
	}
	
	/**
	 * Starts as an empty list, so addChildren works on a fresh node. After setChildren(null),
	 * addChildren would throw a NullPointerException. It is the only data field without
	 * DatabaseField.
	 */
	@ItemType(Dictionary.class)
	private List<Dictionary> children=new ArrayList<Dictionary>();

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getNodeDeep() {
		return nodeDeep;
	}

	public void setNodeDeep(int nodeDeep) {
		this.nodeDeep = nodeDeep;
	}

	public int getNodeOrder() {
		return nodeOrder;
	}

	public void setNodeOrder(int nodeOrder) {
		this.nodeOrder = nodeOrder;
	}

	public int getChildrenNumber() {
		return childrenNumber;
	}

	public void setChildrenNumber(int childrenNumber) {
		this.childrenNumber = childrenNumber;
	}

	public int getTreeType() {
		return treeType;
	}

	public void setTreeType(int treeType) {
		this.treeType = treeType;
	}

	public List<Dictionary> getChildren() {
		return children;
	}

	public void setChildren(List<Dictionary> children) {
		this.children = children;
	}

	public String getSeqCode() {
		return seqCode;
	}

	public void setSeqCode(String seqCode) {
		this.seqCode = seqCode;
	}

	public String getParentSeqCode() {
		return parentSeqCode;
	}

	public void setParentSeqCode(String parentSeqCode) {
		this.parentSeqCode = parentSeqCode;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeUrl() {
		return nodeUrl;
	}

	public void setNodeUrl(String nodeUrl) {
		this.nodeUrl = nodeUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isQuick() {
		return isQuick;
	}

	public void setQuick(boolean isQuick) {
		this.isQuick = isQuick;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public boolean isHasEdit() {
		return hasEdit;
	}

	public void setHasEdit(boolean hasEdit) {
		this.hasEdit = hasEdit;
	}

	public boolean isHasDel() {
		return hasDel;
	}

	public void setHasDel(boolean hasDel) {
		this.hasDel = hasDel;
	}

	public boolean isHasMove() {
		return hasMove;
	}

	public void setHasMove(boolean hasMove) {
		this.hasMove = hasMove;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	
	/**
	 * Appends with no duplicate check, so adding the same child twice lists it twice.
	 */
	public void addChildren(Dictionary child){
		children.add(child);
	}
	
	/**
	 * Returns the label, so string conversion shows nodeName, or "null" when it is unset.
	 */
	@Override
	public String toString() {
		return nodeName;
	}

	/**
	 * Apart from the same reference, equality needs the other node to have a non-null seqCode
	 * equal to this one's. For example, nodes with seqCode "A" are equal even when their seq
	 * values differ. If this node's seqCode is null, it equals no other node.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this ? true
				: (o instanceof Dictionary ? ((Dictionary) o).getSeqCode() != null
						&& ((Dictionary) o).getSeqCode().equals(getSeqCode())
						: false);
	}
	
	
}
