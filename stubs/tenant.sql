-- Sample tenant tables that stubs/directory.json configures (ns.enderecos references ns.pessoas).
CREATE TABLE ns.pessoas (id integer PRIMARY KEY, nome varchar(100));
CREATE TABLE ns.enderecos (id integer PRIMARY KEY, pessoa integer REFERENCES ns.pessoas (id), rua varchar(100));
CREATE TABLE ns.dokumenti (id integer PRIMARY KEY, oznrj varchar(10));
