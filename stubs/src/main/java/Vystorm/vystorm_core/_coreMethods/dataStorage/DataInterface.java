// Stand-in for the core plug-in: the data service behind API.data().
package Vystorm.vystorm_core._coreMethods.dataStorage;

import Vystorm.vystorm_core._coreMethods.dataStorage.methods.DataEncoder;
import Vystorm.vystorm_core.storage.MigrationPreviews;

public class DataInterface {
    private final AtomicFilesInterface files = new AtomicFilesInterface();
    private final DataEncoder encoder = new DataEncoder();
    private final MigrationPreviews previews = new MigrationPreviews();

    public AtomicFilesInterface files() {
        return files;
    }

    public DataEncoder dataEncoder() {
        return encoder;
    }

    public MigrationPreviews migrationPreviews() {
        return previews;
    }
}
