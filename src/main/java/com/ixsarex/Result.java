/*
 * Bundles an int status code with three byte arrays passed to the constructor; the getters return
 * those same array references, not copies.
 */
package com.ixsarex;

public class Result {
	private int resultCode;
	private byte[] Data1;
	private byte[] Data2;
	private byte[] Data3;
	private byte[] Data4;


	public Result(int resultCode,byte[] Data1, byte[] Data2, byte[] Data3){
		super();
		this.resultCode = resultCode;
		this.Data1 = Data1;
		this.Data2 = Data2;
		this.Data3 = Data3;
	}



	public int getResultCode() {
		return resultCode;
	}

	public byte[] getData1() {
		return Data1;
	}

	public byte[] getData2() {
		return Data2;
	}

	public byte[] getData3() {
		return Data3;
	}
	

}
