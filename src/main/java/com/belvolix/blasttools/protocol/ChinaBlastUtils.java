/*
 * Splits one blast record into ASCII packets. Packet 0 carries the id, JD, WD, date and time
 * strings plus a three-digit detonator count. Each later packet repeats the id and adds up to ten
 * detonator strings in list order. Callers request indices 0 to getPackCount() - 1.
 */
package com.belvolix.blasttools.protocol;

import java.util.ArrayList;
import java.util.List;

public class ChinaBlastUtils {
	private String blastID = "";
	private String blastJD = "";
	private String blastWD = "";
	private String blastDate = "";
	private String blastTime = "";
	private List<String> dets = new ArrayList<String>();
	
	public String getBlastID() {
		return blastID;
	}
	public void setBlastID(String blastID) {
		this.blastID = blastID;
	}
	public String getBlastJD() {
		return blastJD;
	}
	public void setBlastJD(String blastJD) {
		this.blastJD = blastJD;
	}
	public String getBlastWD() {
		return blastWD;
	}
	public void setBlastWD(String blastWD) {
		this.blastWD = blastWD;
	}
	public String getBlastDate() {
		return blastDate;
	}
	public void setBlastDate(String blastDate) {
		this.blastDate = blastDate;
	}
	public String getBlastTime() {
		return blastTime;
	}
	public void setBlastTime(String blastTime) {
		this.blastTime = blastTime;
	}
	public List<String> getDets() {
		return dets;
	}
	public void setDets(List<String> dets) {
		this.dets = dets;
	}
	
	public int getPackCount() {
		// One information pack, plus one pack for each started group of ten: 25 detonators give 4
		// packs, exactly 20 give 3, and none give 1.
		int detSize = dets.size();
		int count = (detSize / 10 + 1); // 0. information;	1~N. dets;
		if( detSize % 10 != 0 )
			count ++;
		return count;
	}
	
	private String getPackVerify(byte[] data) {
		// XOR of all bytes (0–255), printed as three digits, e.g. 7 becomes "007".
		int code = 0;
		for( byte b : data ) {
			code ^= (b & 0xff);
		}
		return String.format("%03d", code);
	}
	
	public byte[] getPackData(int packIdx) {
		if( packIdx >= getPackCount() )
			return null;
		
		// The pack count and the 1-based index take two digits each, so pack 1 of 4 has the header
		// "*0402".
		String header = String.format("*%02d%02d", getPackCount(), packIdx + 1);
		String content = "";
		if( packIdx == 0 ) {
			content += blastID;
			content += blastJD;
			content += blastWD;
			content += blastDate;
			content += blastTime;
			content += String.format("%03d", dets.size()); //3bytes det count
		} else {
			content += blastID;
			
			int startPos = (packIdx - 1 )* 10;
			String detData = "";
			for( int i = 0; i < 10; i ++ ) {
				if( (i + startPos) >= dets.size() ) {
					break;
				} else {
					detData += dets.get(i + startPos);
				}
			}
			content += detData;
		}
		
		String validData = header;
		// The length counts the whole frame: 5 header chars, 3 length digits, the content, and 4
		// for the check digits and "$". Thirty content chars give "042".
		validData += String.format("%03d", header.length() + 3 + content.length() + 4); //3bytes valid data length, 4bytes verify code
		validData += content;
		validData += getPackVerify(validData.getBytes());
		validData += "$";
		
		return validData.getBytes();
	}

	public static boolean serverResponseResult(byte[] recv) {
		if( recv.length != 8 )
			return false;

		if( recv[0] == '#' && recv[1] == '0' && recv[2] == '8' && recv[3] == 'O' && recv[4] == '1' &&
				recv[5] == '0' && recv[6] == '0' && recv[7] == '$' )
			return true;

		return false;
	}
}
