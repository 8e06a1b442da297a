/*
 * Turns a single-item flat file reader into a reader of lists so several threads can share one
 * file: each read call takes the lock and drains the next chunk, and the stream lifecycle calls go
 * straight to the wrapped reader.
 */
package com.norlavik.foundation.batch.reader;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStream;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.file.ResourceAwareItemReaderItemStream;

/**
 * {@link SynchronizedFlatFileReader} to enable synchronized read sequence in multi-thread.
 * Reads up to {@code batchSize} items of the wrapped {@link ResourceAwareItemReaderItemStream} per call.
 *
 * @param <T> target Type
 */
@Data
@AllArgsConstructor
public class SynchronizedFlatFileReader<T> implements ItemReader<List<T>>, ItemStream {

    private ResourceAwareItemReaderItemStream<T> reader;
    private int batchSize;

    @Override
    public synchronized List<T> read() throws Exception {
        // A negative batchSize makes this constructor throw; zero means the loop below never runs,
        // so read returns null at once.
        List<T> items = new ArrayList<>(batchSize);
        T line;
        while (items.size() < batchSize && (line = reader.read()) != null) {
            items.add(line);
        }

        // Returning null rather than an empty list signals end of input; with 250 lines and
        // batchSize 100, calls yield 100, 100, 50 and then null.
        if (items.isEmpty()) {
            return null;
        }
        return items;
    }

    @Override
    public void close() throws ItemStreamException {
        reader.close();
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        reader.open(executionContext);
    }

    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {
        reader.update(executionContext);
    }
}
