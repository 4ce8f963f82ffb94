package com.alipay.standin;

/**
 * Stand-in for the Alipay client SDK, which no registry here serves. It never contacts Alipay and
 * moves no money: pay answers "6001" (not paid) unless a test has called setPaidForTest(true),
 * then "9000" (paid).
 */
public class AlipayStandIn {

	public static final String STATUS_PAID = "9000";
	public static final String STATUS_NOT_PAID = "6001";

	private static volatile boolean paidForTest;

	/**
	 * Only for tests; the app itself never calls it.
	 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/**
	 * Blocks like the real client would, so call it off the main thread.
	 */
	public Result pay(String orderInfo) {
		if (paidForTest) {
			return new Result(STATUS_PAID, orderInfo);
		}
		return new Result(STATUS_NOT_PAID, "");
	}

	public static class Result {
		private final String resultStatus;
		private final String result;

		Result(String resultStatus, String result) {
			this.resultStatus = resultStatus;
			this.result = result;
		}

		public String getResultStatus() {
			return resultStatus;
		}

		public String getResult() {
			return result;
		}
	}
}
