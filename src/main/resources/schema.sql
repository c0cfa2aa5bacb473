-- Tables that the rules module reads and writes, with the columns its SQL and HQL use.
CREATE TABLE IF NOT EXISTS treglas (numeroregla NUMERIC, numerocolumna NUMERIC, secuencia NUMERIC,
    fhasta TIMESTAMP, fdesde TIMESTAMP, valor VARCHAR,
    PRIMARY KEY (numeroregla, numerocolumna, secuencia, fhasta));
CREATE TABLE IF NOT EXISTS treglasdefinicion (numeroregla NUMERIC, numerocolumna NUMERIC, fhasta TIMESTAMP,
    fdesde TIMESTAMP, nombrecolumna VARCHAR, nombrecampocomparador VARCHAR, operador VARCHAR, tipodato VARCHAR,
    tipocolumna VARCHAR, PRIMARY KEY (numeroregla, numerocolumna, fhasta));
CREATE TABLE IF NOT EXISTS treglasid (numeroregla INTEGER, numerocolumna INTEGER,
    PRIMARY KEY (numeroregla, numerocolumna));
CREATE TABLE IF NOT EXISTS treglasbpm (cidioma VARCHAR, numeroregla INTEGER, fhasta TIMESTAMP, fdesde TIMESTAMP,
    descripcion VARCHAR, PRIMARY KEY (cidioma, numeroregla, fhasta));
CREATE TABLE IF NOT EXISTS treglasbpmdefiniciones (numeroregla INTEGER, fhasta TIMESTAMP, fdesde TIMESTAMP,
    cusuario_ingreso VARCHAR, cusuario_modificacion VARCHAR, plantilla BLOB, plantillacondatos BLOB,
    PRIMARY KEY (numeroregla, fhasta));
CREATE TABLE IF NOT EXISTS tusuarios (cusuario VARCHAR, fhasta TIMESTAMP, cestatususuario VARCHAR, cpersona INTEGER);
CREATE TABLE IF NOT EXISTS tpersonadirecciones (cpersona INTEGER, ctipodireccion VARCHAR, fhasta TIMESTAMP);
CREATE TABLE IF NOT EXISTS tcompaniausuarios (cusuario VARCHAR, cpersona_compania INTEGER, fhasta TIMESTAMP,
    csucursal INTEGER, coficina INTEGER, crol INTEGER, PRIMARY KEY (cusuario, cpersona_compania, fhasta));
CREATE TABLE IF NOT EXISTS tcompaniausuariosroles (cusuario VARCHAR, cpersona_compania INTEGER, crol INTEGER,
    fhasta TIMESTAMP);
CREATE TABLE IF NOT EXISTS toficinassucursal (cpersona_compania INTEGER, coficina INTEGER, csucursal INTEGER,
    cregion INTEGER, PRIMARY KEY (cpersona_compania, coficina, csucursal));
CREATE TABLE IF NOT EXISTS tautorizacionflujo (cusuario_autoriza VARCHAR, estatus VARCHAR, freal TIMESTAMP);
CREATE TABLE IF NOT EXISTS tcuentas (ccuenta VARCHAR, fhasta TIMESTAMP, cusuario_oficialcuenta VARCHAR,
    PRIMARY KEY (ccuenta, fhasta));
CREATE TABLE IF NOT EXISTS tpersonas (cpersona INTEGER, fhasta TIMESTAMP, cusuario_oficialpersona VARCHAR,
    PRIMARY KEY (cpersona, fhasta));
CREATE TABLE IF NOT EXISTS tregiones (cidioma VARCHAR, cregion INTEGER, fhasta TIMESTAMP, nombre VARCHAR,
    PRIMARY KEY (cidioma, cregion, fhasta));
CREATE TABLE IF NOT EXISTS troles (crol INTEGER, fhasta TIMESTAMP, descripcion VARCHAR, PRIMARY KEY (crol, fhasta));
