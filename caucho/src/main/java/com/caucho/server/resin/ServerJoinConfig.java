/*
 * Collects HTTP listener settings for a cloud server and uses them to find a local socket address
 * for an external server. addHttp keeps only settings with a positive port. findLocalSocketAddress
 * returns null for a server that is not external, or when no settings were kept. Otherwise it
 * picks an SSL listener if there is one, else the first one added, and passes its scheme and port
 * with the server's address to ProNetworkClusterSystem. The nested ServerJoinHttp holds an
 * address, a port and an SSL flag that any of its three SSL add methods sets.
 */
package com.caucho.server.resin;

import com.caucho.cloud.network.NetworkAddressResult;
import com.caucho.cloud.network.ProNetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.config.program.ConfigProgram;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerJoinConfig {
	private static final Logger log
		= Logger.getLogger(ServerJoinConfig.class.getName());
	
	private CloudServer _server;
	
	private ArrayList<ServerJoinHttp> _httpList = new ArrayList<ServerJoinHttp>();
	
	public ServerJoinConfig(CloudServer server) {
		_server = server;
	}

	public ServerJoinHttp createHttp()
	{
		return new ServerJoinHttp();
	}

	public void addHttp(ServerJoinHttp httpConfig)
	{
		// The port defaults to 0, so a listener whose port was never set is dropped here and can
		// never be chosen by findHttpPort.
		if (httpConfig.getPort() > 0) {
			_httpList.add(httpConfig);
		}
	}

	public NetworkAddressResult findLocalSocketAddress(CloudServer server)
	{
		if (! server.isExternal()) {
			return null;
		}
		
		String address = server.getAddress();
		
		ServerJoinHttp httpConfig = findHttpPort(server.getAddress());
		
		if (httpConfig == null) {
			if (log.isLoggable(Level.FINE)) {
				log.fine(this + " cannot find http configuration for " + server
						+ "\n  " + _httpList);
			}
			
			return null;
		}

		// The scheme comes only from the chosen listener's SSL flag. The address passed on is the
		// server's own, not the listener's.
		String scheme = httpConfig.isSsl() ? "https" : "http";

		return ProNetworkClusterSystem.findLocalSocketAddress(server,
				scheme, address, httpConfig.getPort());
	}

	/**
	 * Prefers an SSL configuration, otherwise returns the first one.
	 */
	private ServerJoinHttp findHttpPort(String address)
	{
		for (ServerJoinHttp httpConfig : _httpList) {
			if (httpConfig.isSsl()) {
				return httpConfig;
			}
		}
		
		for (ServerJoinHttp httpConfig : _httpList) {
			return httpConfig;
		}

		return null;
	}

	public void addBuilderProgram(ConfigProgram program)
	{
		
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + _server + "]";
	}

	public static class ServerJoinHttp {
		private String _address;
		private int _port;
		private boolean _isSsl;

		public ServerJoinHttp()
		{
			
		}
		
		public void setAddress(String address)
		{
			_address = address;
		}
		
		public String getAddress()
		{
			return _address;
		}

		public void setPort(int port)
		{
			_port = port;
		}
		
		public int getPort()
		{
			return _port;
		}
		
		public boolean isSsl()
		{
			return _isSsl;
		}
		
		public void addOpenssl(ConfigProgram program)
		{
			// The presence of an openssl element is enough to mark the listener as SSL, which
			// makes findHttpPort prefer it over plain listeners.
			_isSsl = true;
		}
		
		public void addJsse(ConfigProgram program)
		{
			_isSsl = true;
		}
		
		public void addJsseSsl(ConfigProgram program)
		{
			_isSsl = true;
		}
		
		public void addBuilderProgram(ConfigProgram program)
		{
			
		}
		
		@Override
		public String toString()
		{
			return (getClass().getSimpleName()
					+ "[" + (_isSsl ? "https" : "http") + "," + _address + ":" + _port + "]");
		}
	};
}
