/*
 * Holds integer codes for the library's callers: hash algorithm ids, sign option flags, timestamp
 * field numbers and result codes. Each value is a public static int that is not final, so code
 * anywhere can read or assign it without an instance.
 */
package com.ixsarex;

public class GlobalData {
	//hash 算法 
	public static int CRYPT_ALGID_MD5 = 0x00000210;
	public static int CRYPT_ALGID_SHA1 = 0x00000220;
	public static int CRYPT_ALGID_SHA256 = 0x00000250;
	public static int CRYPT_ALGID_SHA384 = 0x00000260;
	public static int CRYPT_ALGID_SHA512 = 0x00000270;
	
	/**
	 * The GB ids form their own small range, 0x21 to 0x26 with 0x24 unassigned, and all of them
	 * sit below the SIGN_WITH_SM2 bit 0x100.
	 */
	public static int CRYPT_ALGID_GB_SM3 = 0x21;
	public static int CRYPT_ALGID_GB_SHA1 = 0x22;
	public static int CRYPT_ALGID_GB_SHA256 = 0x23;
	public static int CRYPT_ALGID_GB_SHA512 = 0x25;
	//这种方式表示对原文用SM3做摘要后，加sm2签名的数据头（包含签名公钥）
	//后，再做SM3摘要
	public static int CRYPT_ALGID_GB_SM3_SM2HEAD = 0x26;

	
	//签名原文选项 开始
	//常用的有 SIGN_WITH_SM2|CRYPT_ALGID_GB_SM3_SM2HEAD|SIGN_INCLUDE_NONE
	//SIGN_WITH_SM2|CRYPT_ALGID_GB_SM3_SM2HEAD|SIGN_INCLUDE_DATA
	//SIGN_WITH_SM2|CRYPT_ALGID_GB_SM3|SIGN_INCLUDE_NONE
	
	//签名++摘要为空
	public static int	SIGN_INCLUDE_NONE		= 0X00;//签名原文只用于时间戳合并的DATA，不容许包含在时间戳响应包中。
	
	//签名++摘要不为空,摘要
	public static int	SIGN_INCLUDE_DATA		= 0X01;//签名原文处理后包含在时间戳响应中(数据hash后)，原文，制作无md的时间戳证书链
	
	//签名++摘要不为空,签名
	public static int	SIGN_INCLUDE_CERT		= 0X02;//制作带数字证书的时间戳响应包(在hash后的原文中嵌入数字证书)
	
	//对原始数据技术摘要
	public static int	SIGN_EXCLUDE_SIGN		= 0X04;//进行签名原文处理：对签名原文进行hash,仅用于响应时间戳伪证书。
	
	/**
	 * Apart from SIGN_INCLUDE_NONE, which is 0, each option is a single bit, so options combine
	 * with |. For example, SIGN_WITH_SM2|SIGN_INCLUDE_DATA is 0x100 | 0x01 = 0x101.
	 */
	public static int	SIGN_INCLUDE_ATTR		= 0X08;//签名原文处理后包含在签名的AttributeCert中
	public static int	SIGN_HASHED_DATA		= 0X10;//数据已经进行了hash处理
	
	//使用国家密码管理局版本的SM2的版本
	public static int	SIGN_WITH_SM2			= 0X100;
	//签名原文选项 结束
	
	
	/////////////////////////////////////////////////////////////
	//TSA字段
	public static int STF_TIME_OF_STAMP					= 1;
	/**
	 * Field numbers run from 1 to 15 with no gaps, and 0 is not given to any field.
	 */
	public static int STF_CN_OF_TSSIGNER				= 2;
	public static int STF_ORINGINAL_DATA				= 3;
	public static int STF_CERT_OF_TSSERVER				= 4;
	public static int STF_CERTCHAIN_OF_TSSERVER     	= 5;
	public static int STF_SOURCE_OF_TIME				= 6;
	public static int STF_TIME_PRECISION				= 7;
	public static int STF_RESPONSE_TYPE					= 8;
	public static int STF_SUBJECT_COUNTRY_OF_TSSIGNER	= 9;
	public static int STF_SUBJECT_ORGNIZATION_OF_TSSIGNER	= 10;
	public static int STF_SUBJECT_CITY_OF_TSSIGNER	= 11;
	public static int STF_SUBJECT_EMAIL_OF_TSSIGNER	= 12;
	public static int STF_SERIAL_NUM_OF_STAMP				= 13;
	public static int STF_SIGN_ALG = 14;
	public static int STF_POLICY = 15;
	
	////////////////////////////////////////////////////////////////////
	//TSA返回码
	public static int STF_TS_OK							= 0x00000000;
	/**
	 * Each error code is STF_TS_ERROR_BASE plus a small offset. For example, STF_TS_MALFORMAT is
	 * 0x04000000 + 4 = 0x04000004, so the errors span 0x04000001 to 0x0400000E, while success is
	 * 0.
	 */
	public static int STF_TS_ERROR_BASE					= 0x04000000;
	//参数错误 
	public static int STF_TS_INDATA_TOOLONG			= STF_TS_ERROR_BASE + 1;
	//内存不足
	public static int STF_TS_NOT_ENOUGH_MEMORY			= STF_TS_ERROR_BASE + 2;
	//TSA服务器出错
	public static int STF_TS_SERVER_ERROR				= STF_TS_ERROR_BASE + 3;
	//时间戳格式错误
	public static int STF_TS_MALFORMAT					= STF_TS_ERROR_BASE + 4;
	//无效域（取值超过定义范围或格式问题）
	public static int STF_TS_INVALID_ITEM				= STF_TS_ERROR_BASE + 5;
	//无效签名
	public static int STF_TS_INVALID_SIGNATURE			= STF_TS_ERROR_BASE + 6;
	//不支持的摘要算法
	public static int STF_TS_INVALID_ALG				= STF_TS_ERROR_BASE + 7;
	//错误请求
	public static int STF_TS_INVALID_REQUEST			= STF_TS_ERROR_BASE + 8;
	//请求的数据和返回的数据不一致
	public static int STF_TS_INVALID_DATAFORMAT			= STF_TS_ERROR_BASE + 9;
	//TSA服务器时钟不同步
	public static int STF_TS_TIME_NOT_AVAILABLE			= STF_TS_ERROR_BASE + 10;
	//不支持TSA policy
	public static int STF_TS_UNACCEPTED_POLICY			= STF_TS_ERROR_BASE + 11;
	//不支持的扩展
	public static int STF_TS_UNACCEPTED_EXTENSION		= STF_TS_ERROR_BASE + 12;
	//附加信息不可用
	public static int STF_TS_ADDINFO_NOT_AVAILBLE		= STF_TS_ERROR_BASE + 13;
	//系统故障
	public static int STF_TS_SYSTEM_FAILURE				= STF_TS_ERROR_BASE + 14;

}
