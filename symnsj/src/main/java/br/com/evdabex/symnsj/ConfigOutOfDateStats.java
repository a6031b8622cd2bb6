/*
 * Immutable pair of flags, set once in the constructor, telling whether node configuration and
 * routes are each out of date.
 */
package br.com.evdabex.symnsj;

class ConfigOutOfDateStats {
	private boolean nodeOutofDate;
	private boolean routesOutofDate;

	public ConfigOutOfDateStats(boolean nodeOutofDate, boolean routesOutofDate) {
		this.nodeOutofDate = nodeOutofDate;
		this.routesOutofDate = routesOutofDate;
	}

	public boolean isNodeOutOfDate() {
		return nodeOutofDate;
	}

	public boolean isRoutesOutOfDate() {
		return routesOutofDate;
	}

}
