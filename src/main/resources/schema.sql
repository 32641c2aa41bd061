-- The tables and columns of the financial module that the upgrade services read or write, for an
-- empty PostgreSQL database.

create table t_fr_glrpaybill (
    fid bigint primary key,
    fbillno varchar default ' ',
    fbillstatus char(1) default ' ',
    frefundornote char(1) default '0',
    fcurrencyfield bigint default 0
);

create table t_fr_glrpayplan (
    fentryid bigint primary key,
    fid bigint default 0,
    fplanbillstatus char(1) default ' ',
    fpayamount numeric default 0,
    flockedamt numeric default 0,
    funlockamt numeric default 0,
    fsettledamt numeric default 0,
    funsettleamt numeric default 0,
    frefund char(1) default '0',
    frenote char(1) default '0',
    frefundamt numeric default 0,
    frenoteamt numeric default 0
);

create table t_fr_glrpayplanwriteback (
    fdetailid bigint primary key,
    fentryid bigint default 0,
    foperate varchar default ' ',
    famount numeric default 0,
    ftargetentryid bigint default 0,
    frecid bigint default 0,
    ftombstone char(1) default '0'
);

create table t_fr_glrrecsettleentry (
    fdetailid bigint primary key,
    fpayertype varchar default ' ',
    fcustomer bigint default 0,
    fsupplier bigint default 0,
    frecamount numeric default 0,
    funpayamt numeric default 0,
    fpaidamt numeric default 0,
    fpayingamt numeric default 0
);

create table t_fr_receiptchangedetail (
    fentryid bigint primary key,
    fsourcebillid varchar default '0',
    fcurrency bigint default 0
);

create table t_cas_agentpaybill (
    fid bigint primary key,
    fsourcebillnumber varchar default ' '
);

create table t_cas_agentpaybillentry (
    fentryid bigint primary key,
    fid bigint default 0,
    fsourceentryid bigint default 0,
    fplainamount numeric default 0
);

create table t_cas_agentpaybillentry_e (
    fentryid bigint primary key,
    frefundbillid bigint default 0
);

create table t_cas_paymentbill (
    fid bigint primary key,
    fsourcebillid bigint default 0
);

create table t_cas_paymentbillentry (
    fentryid bigint primary key,
    fid bigint default 0,
    fsourcebillentryid bigint default 0,
    factamount numeric default 0
);

create table t_cas_paymentbill_e (
    fid bigint primary key,
    frefundbillid bigint default 0
);

create table T_BD_Customer (
    fid bigint primary key,
    fchkisinternalcompany char(1) default '0'
);

create table T_BD_Supplier (
    fid bigint primary key,
    fchkisinternalcompany char(1) default '0'
);
