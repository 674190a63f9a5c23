/*
 * Stages of P2PResponse parsing, in the order the stream is read.
 */
package com.galtario.volterman2.wifiDirect

enum class ParseState {
    None, FileCount, FileName, File
}
