package com.altatix.datasource.query

/** What one SQL statement does: reads, changes data, or changes the schema or rights. */
enum class StatementKind { READ, WRITE, SCHEMA }
