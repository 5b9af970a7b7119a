/*
 * Stand-in for the MCP server's tool plugin type: marks a bean whose tools the MCP server serves.
 */
package io.meeds.mcp.server.plugin;

/**
 * A plugin of MCP tools.
 */
public interface McpToolPlugin {
}
