-- Tabela que Symmetric e SymmetricConfigurator leem e gravam no banco do tenant.
CREATE SCHEMA IF NOT EXISTS ns;
CREATE TABLE IF NOT EXISTS ns.configuracoes (
    configuracao uuid PRIMARY KEY,
    string_ini varchar(100),
    valor text
);
