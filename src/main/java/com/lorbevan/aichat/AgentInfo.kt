/*
 * Holds one agent's id, name, persona, avatar and creation text.
 */
package com.lorbevan.aichat

data class AgentInfo(val id: Long, val name: String, val persona: String, val avatar: String, val createdAt: String)
