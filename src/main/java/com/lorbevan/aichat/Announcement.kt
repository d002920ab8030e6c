/*
 * Carries an announcement's title, content and date as plain strings.
 */
package com.lorbevan.aichat

data class Announcement(val title: String, val content: String, val date: String)
