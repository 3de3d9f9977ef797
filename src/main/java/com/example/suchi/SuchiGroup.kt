/*
 * Value type holding a group's id, name and list of member strings.
 */
package com.example.suchi

data class SuchiGroup(val id: String, val name: String, val members: List<String>)
