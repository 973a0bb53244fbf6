package app.db;

import java.util.Date;

import app.callback.ApiClient;

/**
 * State of one sync run: the database it fills, the date of the stored station list (epoch when
 * none) and the client that runs the requests.
 */
public class SyncTasks {

    public StationsDatabase database;
    public Date lastUpdate;
    public ApiClient apiClient;

    public SyncTasks(StationsDatabase database, ApiClient apiClient) {
        this.database = database;
        Date stored = database.getLastUpdate();
        this.lastUpdate = stored != null ? stored : new Date(0);
        this.apiClient = apiClient;
    }
}
