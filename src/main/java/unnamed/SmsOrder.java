/*
 * Holds one SMS purchase order. The constructor chooses a price (amount) and a type by code, and
 * builds a prompt that gives the total, the number of messages (amount / perSms) and the price per
 * message. sendAndWait starts a SendThread and then polls the status every 20 ms. Because status
 * starts at -127, the call blocks until the thread sets a value of zero or more. The synchronized
 * accessors let the two threads see the same status value.
 */
package unnamed;

public final class SmsOrder {

	public byte type;
	public String message;
	public String successText;
	public String failText;
	byte perSms;
	public int amount;
	private byte status;
	long startTime;
	boolean enabled;

	public SmsOrder(byte oi, GameScreen parent) {
		this.type = 1;

		this.message = null;
		this.successText = null;
		this.failText = null;

		this.amount = 2;

		this.perSms = 1;

		this.status = -127;

		this.enabled = true;
		switch (oi) {
		case 13:
			this.amount = 2;
			this.type = 1;
			break;
		case 25:
			this.amount = 2;
			this.type = 1;
			break;
		case 27:
			this.amount = 2;
			this.type = 2;
			break;
		case 15:
			this.amount = 1;
			this.type = 1;
			break;
		case 31:
			this.amount = 4;
			this.type = 4;
			break;
		default:
			this.amount = 4;
			this.type = 1;
		}

		// Codes 13 and 25 leave message null; the other codes build a prompt. For example, code 31
		// gives amount 4, so 4 / 1 = 4 messages at 1 each.
		switch (oi)
		{
		case 13:
			break;
		case 15:
			this.message = "您将选择使用由示例数码科技提供游戏风云榜业务，施放必杀技能。信息费共计"
					+ this.amount
					+ "元。发送"
					+ this.amount / this.perSms
					+ "条短信购买此产品。"
					+ this.perSms
					+ "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。";
			break;
		case 27:
			this.message = "您将选择使用由示例数码科技提供游戏风云榜业务，立即原地复活。信息费共计"
					+ this.amount
					+ "元。发送"
					+ this.amount
					/ this.perSms
					+ "条短信购买此产品。"
					+ this.perSms
					+ "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。";
			break;
		case 25:
			break;
		case 31:
			this.message = "您将选择使用由示例数码科技提供游戏风云榜业务，开通主线剧情。信息费共计"
					+ this.amount
					+ "元。发送"
					+ this.amount
					/ this.perSms
					+ "条短信购买此产品。"
					+ this.perSms
					+ "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。";
			break;
		default:
			this.message = "您将选择使用由示例数码科技提供游戏风云榜业务，开通主线剧情，继续后面精彩内容。信息费共计"
					+ this.amount
					+ "元。发送"
					+ this.amount
					/ this.perSms
					+ "条短信购买此产品。"
					+ this.perSms
					+ "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。";
		}

		this.successText = "恭喜您,发送成功,可以返回继续游戏!";
		this.failText = "发送失败,是否再试试?";
	}

	public final byte sendAndWait(byte oi1, byte oi2) {
		String orderCode = oi1 + "";

		SendThread sendThread = new SendThread(this);
		sendThread.start();
		// Blocks the calling thread for as long as status stays negative; the result is the first
		// non-negative value set.
		while (getStatus() < 0)
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return getStatus();
	}

	private synchronized byte getStatus() {
		return this.status;
	}

	final synchronized void setStatus(byte paramByte) {
		this.status = paramByte;
	}
}
