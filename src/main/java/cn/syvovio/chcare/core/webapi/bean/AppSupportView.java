/*
 * Write-only request values: the class has setters and no getters, and Op is a byte, so only small
 * codes such as 1 and 0 fit.
 */
package cn.syvovio.chcare.core.webapi.bean;

/**
 * 点赞（支持）：Type 1 是家庭日记，Fid 家庭，Tid 被赞的对象，Op 1 赞、0 取消。
 */
public class AppSupportView {
	private int Type;
	private int Fid;
	private int Tid;
	private byte Op;

	public void setType(int type) {
		Type = type;
	}

	public void setFid(int fid) {
		Fid = fid;
	}

	public void setTid(int tid) {
		Tid = tid;
	}

	public void setOp(byte op) {
		Op = op;
	}
}
