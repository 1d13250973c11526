/*
 * Holds a code string plus codeOld, which defaults to empty.
 */
package com.lordetor.rmcontrol.bean

data class CodeBean(val code: String, var codeOld: String = "")
