/*
 * Holds one message sent to a user, stored locally with its content and time; persitentColumns
 * lists the columns added through addPersitentColumns.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.PersitentColumns;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.List;

/**
 * 消息
 * 
 */
public class QuavobexMessage extends Persistent {
	@DatabaseField
	@SerializedName("to_man")
	private String toMan;// 接收人编码
	@DatabaseField
	private String msgType;// 消息类型, set locally
	@DatabaseField
	private String content;// 内容
	@DatabaseField
	@SerializedName("msg_time")
	private String msgTime;// 时间

	@PersitentColumns
	private List<String> persitentColumns;

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getContent() {
		return content;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void addPersitentColumns(String persitentColumn) {
		persitentColumns.add(persitentColumn);
	}

	@Override
	public boolean equals(Object o) {
		return o == this ? true
				: (o instanceof QuavobexMessage ? ((QuavobexMessage) o).getId() != 0
						&& ((QuavobexMessage) o).getId() == getId() : false);
	}

}
