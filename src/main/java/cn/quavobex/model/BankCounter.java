/*
 * Holds one user's bank card: holder name, bank and card number, each stored locally and mapped to
 * the server's snake_case keys. Field names differ from those keys (counter is read from
 * card_code, name from user_name), so a field rename must keep its SerializedName.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

/**
 * 银行卡
 * 
 */
public class BankCounter extends Persistent {
	@DatabaseField
	@SerializedName("user_code")
	private String userCode;// 用户编码
	@DatabaseField
	@SerializedName("user_name")
	private String name;// 持卡人
	@DatabaseField
	@SerializedName("bank_name")
	private String bank;// 开户银行
	@DatabaseField
	@SerializedName("card_code")
	private String counter;// 卡号

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

}
