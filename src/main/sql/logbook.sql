-- The logbook database shipped as src/main/assets/logbook (DatabaseHelper copies it on first use).
-- Remake it from the project root with:
--   rm -f src/main/assets/logbook && sqlite3 src/main/assets/logbook < src/main/sql/logbook.sql
PRAGMA user_version = 1;

-- One row per jump; getData returns these columns in this order.
CREATE TABLE logbook (
    JUMP_NO INTEGER, DATE TEXT, EXIT_ALT INTEGER, OPEN_ALT INTEGER, DELAY INTEGER,
    PLACE TEXT, TYPE TEXT, MAIN_PARA_MAKE TEXT, RESERVE_PARA_MAKE TEXT, MAIN_SIZE INTEGER,
    RESERVE_SIZE INTEGER, AIRCRAFT_TYPE TEXT, AIRCRAFT TEXT, MALFUNCTION INTEGER, CUTAWAY INTEGER,
    AVG_SPD REAL, MAX_SPD REAL, BASE INTEGER, WINGSUIT_MAKE TEXT, NO_PEOPLE INTEGER,
    LANDING TEXT, DIST_TGT TEXT, WIND_DIR INTEGER, WIND_SPD REAL, GUST_SPD REAL,
    NO_POINTS INTEGER, TEAM TEXT, LT_VAR INTEGER, NOTES TEXT, MAL_DESC TEXT,
    VIDEO INTEGER, NIGHT INTEGER
);

-- Planes (CAT 'planes': MAKE, MODEL, TYPE) and jump types (CAT 'jump': TYPE) offered by the form.
CREATE TABLE addables (_id INTEGER PRIMARY KEY, CAT TEXT, MAKE TEXT, MODEL TEXT, TYPE TEXT);
INSERT INTO addables (CAT, MAKE, MODEL, TYPE) VALUES
    ('planes', 'Cessna', '182 Skylane', 'Piston'),
    ('planes', 'Cessna', '208 Caravan', 'Turbine'),
    ('planes', 'de Havilland Canada', 'DHC-6 Twin Otter', 'Turbine'),
    ('planes', 'Pilatus', 'PC-6 Porter', 'Turbine'),
    ('planes', 'Shorts', 'SC.7 Skyvan', 'Turbine');
INSERT INTO addables (CAT, TYPE) VALUES
    ('jump', 'Belly'), ('jump', 'Freefly'), ('jump', 'Tracking'), ('jump', 'Hop and Pop'),
    ('jump', 'CRW'), ('jump', 'Wingsuit'), ('jump', 'Accuracy');

CREATE TABLE equipment (_id INTEGER PRIMARY KEY, CAT TEXT, MAKE TEXT, MODEL TEXT, SERIAL TEXT);
