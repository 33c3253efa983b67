package org.apache.lucene.codecs.lucene46;

/**
 * The codec set on every IndexWriter of this library. It keeps the stock formats and the
 * stock name "Lucene46", so indexes written with it reopen through Lucene's own SPI entry
 * and need no META-INF/services registration.
 */
public class MEFast46Codec extends Lucene46Codec {
}
