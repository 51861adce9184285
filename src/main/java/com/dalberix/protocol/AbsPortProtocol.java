/*
 * Base for port protocols: stores the protocol manager and port number, and leaves handling of
 * messages, cached data and switch data to subclasses.
 */
package com.dalberix.protocol;

/**
 * 各个需要点特征端口的协议，都要继承此类
 */
public abstract class AbsPortProtocol {
	protected ProtocolManager mProManager;
	protected int mPort;
	public AbsPortProtocol(ProtocolManager pm, int port){
		mProManager = pm;
		mPort = port;
	}
	
	public abstract void handleMessage(int proType, byte value[]);
	public abstract void handleCacheData();
	public abstract void handleSwitchData(byte value[]);
}
