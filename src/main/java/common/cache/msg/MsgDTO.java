/*
 * Carries the values of one cached new message as a plain bean: two Timestamps and twelve Strings,
 * with accessors that only store or return a field.
 */
package common.cache.msg;

import java.sql.Timestamp;

/** One cached new message. */
public class MsgDTO {

	/**
	 * Every field starts null. Setters keep the given reference without any check or copy, so a
	 * Timestamp the caller changes later changes this message too.
	 */
	private String cid;
	private String cnam;
	private Timestamp csentim;
	private String cmsg;
	private String innnam;
	private Timestamp updateTime;
	private String sernum;
	private String needrtflag;
	private String wrkflwnum;
	private String curbnsnum;
	private String title;
	private String sndstl;
	private String rcvstl;
	private String rtnflag;

	/**
	 * MsgCache.getAllNewMsg copies the list but not these objects. A setter called on a cached
	 * instance is therefore seen by every reader.
	 */
	public String getCid() { return cid; }
	public void setCid(String cid) { this.cid = cid; }
	public String getCnam() { return cnam; }
	public void setCnam(String cnam) { this.cnam = cnam; }
	public Timestamp getCsentim() { return csentim; }
	public void setCsentim(Timestamp csentim) { this.csentim = csentim; }
	public String getCmsg() { return cmsg; }
	public void setCmsg(String cmsg) { this.cmsg = cmsg; }
	public String getInnnam() { return innnam; }
	public void setInnnam(String innnam) { this.innnam = innnam; }
	public void setUpdateTime(Timestamp updateTime) { this.updateTime = updateTime; }
	public String getSernum() { return sernum; }
	public void setSernum(String sernum) { this.sernum = sernum; }
	public String getNeedrtflag() { return needrtflag; }
	public void setNeedrtflag(String needrtflag) { this.needrtflag = needrtflag; }
	public String getWrkflwnum() { return wrkflwnum; }
	public void setWrkflwnum(String wrkflwnum) { this.wrkflwnum = wrkflwnum; }
	public String getCurbnsnum() { return curbnsnum; }
	public void setCurbnsnum(String curbnsnum) { this.curbnsnum = curbnsnum; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSndstl() { return sndstl; }
	public void setSndstl(String sndstl) { this.sndstl = sndstl; }
	public String getRcvstl() { return rcvstl; }
	public void setRcvstl(String rcvstl) { this.rcvstl = rcvstl; }
	/** Never set by the callers, so null. */
	public String getRtnflag() { return rtnflag; }
}
