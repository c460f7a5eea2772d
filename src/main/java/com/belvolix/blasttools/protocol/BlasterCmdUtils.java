/*
 * Builds the CmdContent request for each device command by pairing a fixed command code with a
 * payload. The payload is usually decimal fields, each ended by a carriage return and encoded one
 * byte per character. Nothing is sent here: the objects keep the default address 0xff and, unless
 * one is given, pack index 0xffff. Several getters share a code and differ only in a leading
 * selector field, and some codes are built by more than one factory.
 */
package com.belvolix.blasttools.protocol;

import com.belvolix.blasttools.utils.Utils;

import java.util.Calendar;

public class BlasterCmdUtils {
	private static final String TAG = "CtrlBoxCmdUtils";

	public static final int VID = 0x9000;
	public static final int PID = 0x2;

	private static final String charsetName = "ISO-8859-1";

	/**
	 * ISO-8859-1 turns each char up to 0xFF into exactly one byte, so the payload length equals
	 * the string length. Java platforms always support this charset, so the default-charset
	 * fallback is not reached in practice.
	 */
	public static byte[] getBytes(String s) {
		try {
			return s.getBytes(charsetName);
		} catch (Exception e) {
			return s.getBytes();// return default charset
		}
	}

	/////////
	// 基本信息
	/////////
	public static CmdContent getVersion() {
		return new CmdContent(0x200);
	}

	public static CmdContent getId() {
		return new CmdContent(0x201);
	}

	public static CmdContent setId(String id) {
		// The id is sent as one CR-terminated field, e.g. "A1" becomes the bytes 41 31 0D.
		return new CmdContent(0x202, getBytes(id + "\r"));
	}

	public static CmdContent getHardware() {
		return new CmdContent(0x203);
	}

	public static CmdContent setHardware(String hardWare) {
		return new CmdContent(0x204, getBytes(hardWare + "\r"));
	}

	/////////
	// 本地参数
	/////////
	public static CmdContent getDeviceParam() {
		return new CmdContent(0x210);
	}

	/**
	 * Field order is fixed: setDeviceParam(10, 2, 0, 5, 1) sends "10\r2\r0\r5\r1\r".
	 */
	public static CmdContent setDeviceParam(int gatePulseWidth, int adc, int dialogMode, int blastDelay, int envId) {
		String s = Integer.toString(gatePulseWidth) + "\r";
		s += Integer.toString(adc) + "\r";
		s += Integer.toString(dialogMode) + "\r";
		s += Integer.toString(blastDelay) + "\r";
		s += Integer.toString(envId) + "\r";
		return new CmdContent(0x211, getBytes(s));
	}

	/////////
	// 服务器参数
	/////////
	public static CmdContent getServerParam() {
		return new CmdContent(0x236);
	}

	public static CmdContent setServerParam(String ip, int port, String space) {
		// The dotted IP is first turned into a number by Utils.ipStringToLong and sent as decimal
		// text, then port and space follow. Reading these back uses code 0x236 rather than 0x235.
		String s = Long.toString(Utils.ipStringToLong(ip)) + "\r";
		s += Integer.toString(port) + "\r";
		s += space + "\r";
		return new CmdContent(0x235, getBytes(s));
	}

	/////////
	// 设置时间
	/////////
	public static CmdContent setDeviceTime() {
		// Calendar months run 0–11, hence the +1. Fields are not zero-padded, so month index 2 and
		// minute 5 go out as "3" and "5".
		Calendar cal = Calendar.getInstance();
		String s = String.format("%d\r%d\r%d\r%d\r%d\r%d\r",
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));

		return new CmdContent(0x215, getBytes(s));
	}
	public static CmdContent setDeviceEnterAdjust() {
		return new CmdContent(0x21C, getBytes("1\r"));
	}
	/////////
	// 采样
	/////////
	public static CmdContent getLinVoltageStatus() {
		// Codes 0x217 and 0x218 are queries whose single field picks what to sample: 1, 2 or 3 for
		// the three status reads, and 1 or 2 for current and voltage.
		return new CmdContent(0x217, getBytes("1\r"));
	}

	public static CmdContent getHvInsideStatus() {
		return new CmdContent(0x217, getBytes("2\r"));
	}

	public static CmdContent getHvKeyStatus() {
		return new CmdContent(0x217, getBytes("3\r"));
	}

	public static CmdContent setVoltageStatus(String status) {
		String s = status + "\r";
		return new CmdContent(0x216, getBytes(s));
	}

	public static CmdContent getLinCurrent() {
		return new CmdContent(0x218, getBytes("1\r"));
	}

	public static CmdContent getLinVoltage() {
		return new CmdContent(0x218, getBytes("2\r"));
	}

	/////////
	// 校准
	/////////
	public static CmdContent deleteAdjustParam(String type) {
		String s = type + "\r";
		return new CmdContent(0x219, getBytes(s));
	}

	/**
	 * All five calibration setters use 0x21B with a leading channel number: 1 and 2 for low
	 * current, 3 and 4 for high current, 5 for voltage. For example, (1200, 3456, "x") here gives
	 * "5\r1200\r3456\rx\r".
	 */
	public static CmdContent setLinVoltageAdjustParam(int realVoltage, int spiDmaVoltage, String descript) {
		String s = "5\r";
		s += String.format("%d", realVoltage) + "\r";
		s += String.format("%d", spiDmaVoltage) + "\r";
		s += descript + "\r";
		return new CmdContent(0x21B, getBytes(s));
	}

	public static CmdContent setLinCurrentLow1AdjustParam(int realCurrent, int spiDmaCurrent, String descript) {
		String s = "1\r";
		s += String.format("%d", realCurrent) + "\r";
		s += String.format("%d", spiDmaCurrent) + "\r";
		s += descript + "\r";
		return new CmdContent(0x21B, getBytes(s));
	}

	public static CmdContent setLinCurrentLow2AdjustParam(int realCurrent, int spiDmaCurrent, String descript) {
		String s = "2\r";
		s += String.format("%d", realCurrent) + "\r";
		s += String.format("%d", spiDmaCurrent) + "\r";
		s += descript + "\r";
		return new CmdContent(0x21B, getBytes(s));
	}

	public static CmdContent setLinCurrentHigh1AdjustParam(int realCurrent, int spiDmaCurrent, String descript) {
		String s = "3\r";
		s += String.format("%d", realCurrent) + "\r";
		s += String.format("%d", spiDmaCurrent) + "\r";
		s += descript + "\r";
		return new CmdContent(0x21B, getBytes(s));
	}

	public static CmdContent setLinCurrentHigh2AdjustParam(int realCurrent, int spiDmaCurrent, String descript) {
		String s = "4\r";
		s += String.format("%d", realCurrent) + "\r";
		s += String.format("%d", spiDmaCurrent) + "\r";
		s += descript + "\r";
		return new CmdContent(0x21B, getBytes(s));
	}

	public static CmdContent getAdjustParam(String type) {
		String s = type + "\r";
		return new CmdContent(0x21A, getBytes(s));
	}


	/////////
	// 测试发爆器用
	/////////

	public static CmdContent getBlastVoltageAndCurrentInfo() {
		// Code 0x21D takes a mode field: "10" for the voltage and current query, "0" for
		// power-off.
		return new CmdContent(0x21D, getBytes("10\r"));
	}

	public static CmdContent setBlastPowerOff() {
		return new CmdContent(0x21D, getBytes("0\r"));
	}


	/////////
	// 延时采样用
	/////////
	public static CmdContent getDelaySampleCfg() {
		// getBytes("") yields an empty array, the same empty payload that the one-argument
		// CmdContent constructor sets.
		return new CmdContent(0x237, getBytes(""));
	}

	public static CmdContent setDelaySampleCfg(String s) {
		s = s + "\r";
		return new CmdContent(0x238, getBytes(s));
	}

	/////////
	// Moto设置
	/////////
	public static CmdContent getMotoCfg() {
		return new CmdContent(0x25B, getBytes(""));
	}

	public static CmdContent setMotoCfg(String s) {
		s = s + "\r";
		return new CmdContent(0x25C, getBytes(s));
	}

	////////////
	//  扫描起始导爆管地址
	///////////

	public static CmdContent setScanCfg(String s) {
		s = s + "\r";
		return new CmdContent(0x244, getBytes(s));
	}

	////////////
	//  检测线路
	///////////

	public static CmdContent getDetCode(int index, int code) {
		// Builds exactly the same request as getDetInfo: code 0x22D with a start index field and a
		// count field.
		String s = String.format("%d", index) + "\r";
		s += String.format("%d", code) + "\r";
		return new CmdContent(0x22D, getBytes(s));
	}

	public static CmdContent getDetRegInfo() {
		return new CmdContent(0x22E);
	}

	public static CmdContent getHoleNumber() {
		return new CmdContent(0x22F);
	}

	public static CmdContent getDeviceTypeAndSlaveNumber() {
		return new CmdContent(0x232);
	}

	////////////
	// 设置网络认证数据
	///////////

	public static CmdContent setAuthInfo(String s) {
		// The string goes out unchanged with no CR appended, so the caller must supply any
		// terminators. setDetInfo, setDetInfoForMB04, setDetDelayInfoForMB04, setDetHoleNumber and
		// setFactoryCodeSupport pass their strings the same way.
		return new CmdContent(0x228, getBytes(s));
	}

	////////////
	// 获取当前发爆状态及在网导爆管数量
	///////////

	public static CmdContent getBlastStatusAndDetCount(int delay) {
		// Unlike the no-argument overload, delay is written as one raw byte holding only its low 8
		// bits. A delay of 1 gives 01 0D, where the overload sends ASCII "1\r" as 31 0D, and 300
		// becomes 0x2C.
		byte buff[] = new byte[2];

		buff[0] = (byte)delay;
		buff[1] = '\r';

		return new CmdContent(0x229, buff);
	}

    public static CmdContent getBlastStatusAndDetCount() {
        return new CmdContent(0x229, getBytes("1\r"));
    }
	/////////////
	// 获取发爆状态
	/////////////
	public static CmdContent getBlastStatus() {
		return new CmdContent(0x250);
	}

	////////////
	// 设置发爆器数据上传成功后执行删除操作
	////////////
	public static CmdContent setBlastDataUploadSucceed() {
		return new CmdContent(0x22A, getBytes("1\r"));
	}

	/////////////
	// 删除发爆器存储的导爆管信息
	////////////
	public static CmdContent setDeviceDeleteAllDetInfo() {
		return new CmdContent(0x22B);
	}

	///////////
	// 向发爆器录入导爆管信息
	//////////
	public static CmdContent setDetInfo(String s) {
		return new CmdContent(0x22C, getBytes(s));
	}

	public static CmdContent setDetInfoByHex(byte[] buff) {
		// The caller's bytes form the 0x259 payload as they are.
		return new CmdContent(0x259, buff);
	}

	//////////
	// 获取发爆器数据上传状态
	//////////
	public static CmdContent getBlastDataUploadStatus() {
		return new CmdContent(0x23E);
	}

	///////////
	// 获取发爆器上的导爆管信息
	///////////
	public static CmdContent getDetInfo(int index, int code) {
		String s = String.format("%d", index) + "\r";
		s += String.format("%d", code) + "\r";
		return new CmdContent(0x22D, getBytes(s));
	}

	public static CmdContent getDetInfoByHex(int index, int code) {
		String s = String.format("%d", index) + "\r";
		s += String.format("%d", code) + "\r";
		// Same fields as getDetInfo, but sent under code 0x25A.
		return new CmdContent(0x25A, getBytes(s));
	}

	public static CmdContent getDetInfoForMQ04(int idx, int cnt) {
		String s = String.format("%d", idx) + "\r";
		s += String.format("%d", cnt) + "\r";
		return new CmdContent(0x253, getBytes(s));
	}
	////////////////////////////////////////////////
	//		获取雷管延时信息（MB04）
	////////////////////////////////////////////////
	public static CmdContent getDetDelayInfoForMB04(int idx, int cnt) {
		String s = String.format("%d", idx) + "\r";
		s += String.format("%d", cnt) + "\r";
		return new CmdContent(0x248, getBytes(s));
	}

	////////////////////////////////////////////////
	//		向发爆器录入导爆管信息（MB04）
	////////////////////////////////////////////////
	public static CmdContent setDetInfoForMB04(String s) {
		return new CmdContent(0x24A, getBytes(s));
	}
	////////////////////////////////////////////////
	//		向发爆器录入导爆管延时信息（MB04）
	////////////////////////////////////////////////
	public static CmdContent setDetDelayInfoForMB04(String s) {
		return new CmdContent(0x249, getBytes(s));
	}

	/////////////
	// 获取检波器孔号数
	/////////////
	public static CmdContent getDetHoleNumber() {
		// Identical to getHoleNumber. In the same way, getDeviceUsagesType matches
		// getDeviceTypeAndSlaveNumber (0x232), and getSubDeviceDetCount matches getDetRegInfo
		// (0x22E).
		return new CmdContent(0x22F);
	}

	/////////////
	// 设置孔号
	////////////
	public static CmdContent setDetHoleNumber(String number) {
		return new CmdContent(0x230, getBytes(number));
	}

	////////////
	// 保存检波器信息
	////////////
	public static CmdContent setDeviceSaveDetInfo() {
		return new CmdContent(0x231);
	}

	////////////
	// 获取发爆器使用类型
	////////////
	public static CmdContent getDeviceUsagesType() {
		return new CmdContent(0x232);
	}
	
	////////////
	// 设置设备名
	////////////
	public static CmdContent setSubDeviceName(int deviceTypeValue) {
		byte buff[] = new byte[2];

		// Only the low 8 bits of deviceTypeValue are kept, followed by a CR byte.
		buff[0] = (byte)deviceTypeValue;
		buff[1] = '\r';

		return new CmdContent(0x233, buff);
	}

	////////////
	// 获取子设备版本号及设备ID
	////////////
	public static CmdContent getSubDeviceVersionAndId() {
		return new CmdContent(0x234);
	}

	////////////
	// 获取当前网络导爆管个数
	////////////
	public static CmdContent getSubDeviceDetCount() {
		return new CmdContent(0x22E);
	}

	////////////
	// 获取授权状态
	////////////
	public static CmdContent getDeviceAuthStatus() {
		return new CmdContent(0x23B);
	}

	////////////
	// 发爆器进度栏上按取消后用于取消发爆
	////////////
	public static CmdContent setBlastProgressCancel() {
		return new CmdContent(0x23C, getBytes("0\r"));
	}

	///////////
	// 获取发爆时间
	///////////
	public static CmdContent getBlastTime() {
		return new CmdContent(0x23D);
	}

	//////////
	// 获取录波文件个数
	//////////
	public static CmdContent getBlastRecorderNumber() {
		return new CmdContent(0x23F);
	}

	/////////
	// 获取录波文件名信息
	////////
	public static CmdContent getBlastRecorderFileName(int index, int number) {
		// Recorder files are read in steps: the count (0x23F), names by start index and count
		// (0x240), size by name (0x241), then data slices by name, start address and length
		// (0x242). The log-file codes 0x255 to 0x258 follow the same pattern.
		String s = String.format("%d", index) + "\r";
		s += String.format("%d", number) + "\r";

		return new CmdContent(0x240, getBytes(s));
	}

	/////////
	// 获取录波文件大小
	////////
	public static CmdContent getBlastRecorderFileSize(String fileName) {
		return new CmdContent(0x241, getBytes(fileName + "\r"));
	}

	/////////
	// 获取录波文件信息
	////////
	public static CmdContent getBlastRecorderFileData(String fileName, int startAddr, int len) {
		String s = fileName + "\r";
		s += String.format("%d", startAddr) + "\r";
		s += String.format("%d", len) + "\r";

		return new CmdContent(0x242, getBytes(s));
	}

	////////
	// 支持的厂家ID
	////////
	public static CmdContent getFactoryCodeSupport() {
		return new CmdContent(0x246);
	}

	//////////////////
	// 设置支持的厂家ID
	/////////////////
	public static CmdContent setFactoryCodeSupport(String s) {
		return new CmdContent(0x245, getBytes(s));
	}

	public static CmdContent getBlastDataFirstPack(String s) {
		// The blast-data packs share code 0x15 and differ only in pack index: 0, 1 and 0xFFFE
		// carry text, and 0xFFFF marks the empty end pack. 0xFFFF is also the default index that
		// other requests carry.
		return new CmdContent(0x15, 0x0,getBytes(s));
	}

	public static CmdContent getBlastDataSecondPack(String s) {
		return new CmdContent(0x15, 0x1,getBytes(s));
	}

	public static CmdContent getBlastDataThirdPack(String s) {
		return new CmdContent(0x15, 0xFFFE, getBytes(s));
	}

	public static CmdContent getBlastDataEndPack() {
		return new CmdContent(0x15, 0xFFFF);
	}

	/////////////
	// MQ04升级
	////////////
	public static CmdContent getNewVersionFromServer(final String hardWare) {
		// For hardware "X" the payload is "1\r\rX_V1.0_000101\rHW_V1.0\n", sent under code 0x14
		// with pack index 0xfffe.
		String t = String.format("1\r\r%s_V1.0_000101\rHW_V1.0\n", hardWare);
		return new CmdContent(0x14, 0xfffe, getBytes(t));
	}

	///////////
	// 置发爆器等待UID验证的bit位
	///////////
	public static CmdContent setBlasterWaitUidVerify() {
		// Code 0x24B sets the flag with "1\r"; setBlasterUidVerifyEnd clears it with "0\r".
		return new CmdContent(0x24B, getBytes("1\r"));
	}

	///////////
	// 置发爆器结束UID验证的bit位
	///////////
	public static CmdContent setBlasterUidVerifyEnd() {
		return new CmdContent(0x24B, getBytes("0\r"));
	}

	///////////
	// 给发爆器传递授权文件1(仅用户校验文件用）
	///////////
	public static CmdContent setAccreditFile1ForDL(int addr, byte[] aesData) {
		// addr travels in the pack-index slot and aesData is sent unchanged. File 2 uses code
		// 0x24E instead of 0x24D.
		return new CmdContent(0x24D, addr, aesData);
	}

	///////////
	// 给发爆器传递授权文件2(仅超级用户文件用)
	///////////
	public static CmdContent setAccreditFile2ForDL(int addr, byte[] aesData) {
		return new CmdContent(0x24E, addr, aesData);
	}

	//////////
	// 设置发爆器录波状态
	//////////
	public static CmdContent setBlastRecorderStatus(String s) {
		// The caller's field is followed by a fixed second field of 1, so "2" becomes "2\r1\r".
		s = s + "\r1\r";
		return new CmdContent(0x24F, getBytes(s));
	}

	//////////
	// 获取发爆器检测检波器状态
	/////////
	public static CmdContent getDetStatus(int networkMode, int detCount) {
		// Sends two decimal fields, e.g. (1, 40) gives "1\r40\r".
		String s = String.format("%d\r%d\r", networkMode, detCount);
		return new CmdContent(0x252, getBytes(s));
	}

	/////////
	// 获取发爆器上的Log日志文件
	////////
	public static CmdContent getLogFileNumber() {
		return new CmdContent(0x255);
	}

	public static CmdContent getLogFileName(int idx, int cnt) {
		String s = String.format("%d", idx) + "\r";
		s += String.format("%d", cnt) + "\r";

		return new CmdContent(0x256, getBytes(s));
	}

	public static CmdContent getLogFileSize(String fileName) {
		return new CmdContent(0x257, getBytes(fileName + "\r"));
	}

	public static CmdContent getLogFileData(String fileName, int startAddr, int len) {
		String s = fileName + "\r";
		s += String.format("%d", startAddr) + "\r";
		s += String.format("%d", len) + "\r";

		return new CmdContent(0x258, getBytes(s));
	}

	//////////////////////////
	//  获取设备地址
	//////////////////////////
	public static CmdContent getDeviceAddr() {
		// Uses code 0xffff with the default address 0xff and an empty payload.
		return new CmdContent(0xffff);
	}

	/////////////////////////
	//  向发爆器传递hex文件数据
	/////////////////////////
	public static CmdContent setHexFileData(byte[] content) {
		// For a hex upload, content goes out raw in 0x25D requests, 0x25E asks for the CRC16, and
		// 0x25F with "1\r" closes the transfer.
		return new CmdContent(0x25D, content);
	}

	//////////////////////////
	//  向发爆器查询CRC16数据
	/////////////////////////
	public static CmdContent getHexFileCRC16() {
		return new CmdContent(0x25E);
	}

	//////////////////////////
	//  向发爆器通知hex文件数据传递结束，并运行本次hex文件
	/////////////////////////
	public static CmdContent setHexFilePass() {
		return new CmdContent(0x25F, getBytes("1\r"));
	}

	//////////////////////////
	//  向发爆器查询全网延时时间
	/////////////////////////
	public static CmdContent getBlastDelay() {
		return new CmdContent(0x261);
	}

	//////////////////////////
	//  向发爆器设置全网延时时间
	/////////////////////////
	public static CmdContent setBlastDelay(int time) {
		return new CmdContent(0x262, getBytes(String.format("%d\r",time)));
	}

	//////////////////////////
	//  获取设备背光颜色
	/////////////////////////
	public static CmdContent getDeviceColour() {
		return new CmdContent(0x263);
	}

	//////////////////////////
	//  设置设备背光颜色
	/////////////////////////
	public static CmdContent setDeviceColour(int fontColour, int backgroundColour) {
		// Sends two decimal fields, the font colour and then the background colour.
		return new CmdContent(0x264, getBytes(String.format("%d\r%d\r", fontColour, backgroundColour)));
	}

	//////////////////////////
	//  获取设备LCD亮度
	/////////////////////////
	public static CmdContent getDeviceLcdTime() {
		return new CmdContent(0x265);
	}

	//////////////////////////
	//  设置设备LCD亮度
	/////////////////////////
	public static CmdContent setDeviceLcdTime(int time) {
		return new CmdContent(0x266, getBytes(String.format("%d\r", time)));
	}

	//////////////////////////
	//  获取设备WIFI状态
	/////////////////////////
	public static CmdContent getDeviceWifiStatus() {
		return new CmdContent(0x267);
	}

	//////////////////////////
	//  设置设备WIFI属性
	/////////////////////////
	public static CmdContent setDeviceWifi(String name, String pwd, String ipAddr) {
		// Name, password and address are inserted verbatim, so a CR inside any of them would split
		// the fields.
		return new CmdContent(0x268, getBytes(String.format("%s\r%s\r%s\r", name, pwd, ipAddr)));
	}

	//////////////////////////
	//  获取设备检波器允许的电流判断范围
	/////////////////////////
	public static CmdContent getDeviceDetAmp() {
		return new CmdContent(0x26b);
	}

	//////////////////////////
	//  设备设备检波器允许的电流判断范围
	/////////////////////////
	public static CmdContent setDeviceDetAmp(String s) {
		return new CmdContent(0x26c, getBytes(String.format("%s\r", s)));
	}

	//////////////////////////
	//  获取设备充电目标电压
	/////////////////////////
	public static CmdContent getDeviceBusVoltageGoal() {
		return new CmdContent(0x26d);
	}

	//////////////////////////
	//  设置设备充电目标电压
	/////////////////////////
	public static CmdContent setDeviceBusVoltageGoal(int first, int second, int low) {
		// Sends three decimal fields in the order first, second, low.
		return new CmdContent(0x26e, getBytes(String.format("%d\r%d\r%d\r", first, second, low)));
	}

	//////////////////////////
	//  获取设备雷管信息格式
	/////////////////////////
	public static CmdContent getDetInfoFormatCode() {
		return new CmdContent(0x26f);
	}
}
