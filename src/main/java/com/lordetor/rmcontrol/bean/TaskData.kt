/*
 * Pairs a Runnable with a delay in milliseconds; both properties can be reassigned after creation.
 */
package com.lordetor.rmcontrol.bean

data class TaskData(var task:Runnable,var delayMs:Long)
