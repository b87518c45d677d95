package net.velberio.plugins.databucket.model;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.List;

public class SostaRepository<T> {
    public SostaRepository(Context context, Class<T> type) { throw new UnsupportedOperationException("PENDING"); }
    public List<T> all() { throw new UnsupportedOperationException("PENDING"); }
    public List<T> allAttive() { throw new UnsupportedOperationException("PENDING"); }
    public T get(String rifVendita) { throw new UnsupportedOperationException("PENDING"); }
    public void truncate(SQLiteTransactionListener listener) { throw new UnsupportedOperationException("PENDING"); }
    public void truncateAndAdd(List<T> items, SQLiteTransactionListener listener) { throw new UnsupportedOperationException("PENDING"); }
}
