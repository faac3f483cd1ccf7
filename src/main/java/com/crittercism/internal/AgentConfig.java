package com.crittercism.internal;

/**
 * The agent's configuration, handed to a RequestBuilder when it builds a request.
 */
public final class AgentConfig {
}
