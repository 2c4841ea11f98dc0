package com.altatix.ai.agent

/** Whether a tool only reads, or acts on what the person sees or keeps. */
enum class ToolEffect { READ, ACT }
