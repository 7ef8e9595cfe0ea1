-- The "reaktor" schema that za.co.pelvito.base.sql.SQLBase / base.peer.PeerBase store nodes in.
-- PostgreSQL 15. Safe to run again: tables, sequences and rows are created only when missing,
-- functions and views are replaced.
--
--   sys   meta data as attribute rows (id, att, sys): every class, atom, enum value and
--         composite attribute has an id and the rows 'meta' (its meta key), 'cid' (its class),
--         'caption'; storage classes also 'table' and 'column' (where atom filters look),
--         attribute nodes 'root' (the atom they belong to).
--   n     nodes: id, class id (cid), super node (sid) and, for edges, start (id0) and end (id1).
--   i     every node id (key filters, "all" filters).
--   nn    vertex (iid) to the edges attached to it (xid).
--   a     atom values: node id, storage id (fid) and the value in the column its type uses.
--   e     references: node id and storage id of a key atom, and the node it refers to (eid).
--   peer  keys of other contexts (uri) under negative local ids.
--
-- Every change is announced with NOTIFY on channel 'reaktor', payload
-- "event|source|id|cid|delta" (za.co.pelvito.postgres.PGService): event 2 atom update,
-- 4 node insert, 5 node update, 6 node delete; the delta holds the old super, old start, old
-- end, new super, new start, new end ids, comma separated. Other SQL announces its own changes
-- through reaktor.notify(...) with its own source name ("notifications", "legacy.<table>").

create schema if not exists reaktor;

create sequence if not exists reaktor.nid_seq;
create sequence if not exists reaktor.sys_seq;
create sequence if not exists reaktor.peer_seq;

create table if not exists reaktor.sys (
  id  bigint not null,
  att text   not null,
  sys text,
  primary key (id, att)
);
create index if not exists sys_meta_ix on reaktor.sys (sys) where att = 'meta';

create table if not exists reaktor.n (
  id  bigint primary key,
  cid bigint not null,
  sid bigint,
  id0 bigint,
  id1 bigint
);
create index if not exists n_cid_ix on reaktor.n (cid);
create index if not exists n_sid_ix on reaktor.n (sid);
create index if not exists n_id0_ix on reaktor.n (id0);
create index if not exists n_id1_ix on reaktor.n (id1);

create or replace view reaktor.i as select id, cid from reaktor.n;

create table if not exists reaktor.nn (
  iid bigint not null,
  xid bigint not null,
  primary key (iid, xid)
);

create table if not exists reaktor.a (
  id  bigint not null,
  fid bigint not null,
  big bigint,
  str text,
  ts  timestamp,
  dbl double precision,
  bin bytea,
  primary key (id, fid)
);
create index if not exists a_fid_ix on reaktor.a (fid);

create table if not exists reaktor.e (
  id  bigint not null,
  fid bigint not null,
  eid bigint not null,
  primary key (id, fid)
);
create index if not exists e_eid_ix on reaktor.e (eid);

create table if not exists reaktor.peer (
  id   bigint primary key,
  peer text not null unique
);

do $$ begin
  if not exists (select 1 from pg_type t join pg_namespace s on s.oid = t.typnamespace
                 where s.nspname = 'reaktor' and t.typname = 'tuple') then
    -- key of a legacy row: class id and the row's own id
    create type reaktor.tuple as (cid bigint, id bigint);
  end if;
end $$;

-- ---------------------------------------------------------------------------------------------
-- Keys, version, change notices
-- ---------------------------------------------------------------------------------------------

create or replace function reaktor.nextID() returns bigint language sql as
$$ select nextval('reaktor.nid_seq') $$;

create or replace function reaktor.getVersion() returns integer language sql as
$$ select 1 $$;

create or replace function reaktor.notify(event bigint, source text, id bigint, cid bigint, delta text)
returns void language plpgsql as $$
begin
  perform pg_notify('reaktor', coalesce(event::text, '') || '|' || coalesce(source, '') || '|'
    || coalesce(id::text, '') || '|' || coalesce(cid::text, '') || '|' || coalesce(delta, ''));
end $$;

create or replace function reaktor.delta(osid bigint, o0 bigint, o1 bigint, nsid bigint, n0 bigint, n1 bigint)
returns text language sql immutable as $$
  select coalesce(osid::text, '') || ',' || coalesce(o0::text, '') || ',' || coalesce(o1::text, '') || ','
      || coalesce(nsid::text, '') || ',' || coalesce(n0::text, '') || ',' || coalesce(n1::text, '')
$$;

-- Local id of another context's key, or null when it has none yet.
create or replace function reaktor.localKey(uri text) returns bigint language sql stable as
$$ select id from reaktor.peer where peer = uri $$;

-- Local id of another context's key, registered (as a new negative id) when missing.
create or replace function reaktor.assertedLocalKey(uri text) returns bigint language plpgsql as $$
declare
  pid bigint;
begin
  if uri is null then
    return null;
  end if;
  select id into pid from reaktor.peer where peer = uri;
  if pid is null then
    insert into reaktor.peer (id, peer) values (-nextval('reaktor.peer_seq'), uri)
      on conflict (peer) do nothing;
    select id into pid from reaktor.peer where peer = uri;
  end if;
  return pid;
end $$;

-- ---------------------------------------------------------------------------------------------
-- Meta data (sys)
-- ---------------------------------------------------------------------------------------------

create or replace function reaktor.sysID(metakey text) returns bigint language sql stable as
$$ select id from reaktor.sys where att = 'meta' and sys = metakey order by id limit 1 $$;

create or replace function reaktor.putSys(sid bigint, attribute text, val text) returns void language plpgsql as $$
begin
  insert into reaktor.sys (id, att, sys) values (sid, attribute, val)
    on conflict (id, att) do update set sys = excluded.sys;
end $$;

-- Registers a class by meta key (once) and returns its sys id.
create or replace function reaktor.assertClass(metakey text, caption text, tablename text, columnname text)
returns bigint language plpgsql as $$
declare
  sid bigint := reaktor.sysID(metakey);
begin
  if sid is null then
    sid := nextval('reaktor.sys_seq');
    perform reaktor.putSys(sid, 'meta', metakey);
    perform reaktor.putSys(sid, 'caption', caption);
  end if;
  if tablename is not null then
    perform reaktor.putSys(sid, 'table', tablename);
  end if;
  if columnname is not null then
    perform reaktor.putSys(sid, 'column', columnname);
  end if;
  return sid;
end $$;

-- Registers an atom under its storage class (registered too when missing) and returns its id.
create or replace function reaktor.assertAtom(storageclass text, metakey text, caption text, flags integer, extra text)
returns bigint language plpgsql as $$
declare
  sid bigint := reaktor.sysID(metakey);
begin
  if sid is null then
    sid := nextval('reaktor.sys_seq');
    perform reaktor.putSys(sid, 'meta', metakey);
    perform reaktor.putSys(sid, 'cid', reaktor.assertClass(storageclass, null, null, null)::text);
    perform reaktor.putSys(sid, 'caption', caption);
    perform reaktor.putSys(sid, 'flags', flags::text);
  end if;
  return sid;
end $$;

-- Registers one entry (attribute) of a composite atom: meta key "<storage id>.<attribute>",
-- root the storage id.
create or replace function reaktor.assertAttribute(storage bigint, attribute text)
returns bigint language plpgsql as $$
declare
  metakey text := storage::text || '.' || attribute;
  sid bigint := reaktor.sysID(metakey);
begin
  if sid is null then
    sid := nextval('reaktor.sys_seq');
    perform reaktor.putSys(sid, 'meta', metakey);
    perform reaktor.putSys(sid, 'root', storage::text);
  end if;
  return sid;
end $$;

create or replace function reaktor.assertEnumValue(metakey text, caption text)
returns bigint language plpgsql as $$
declare
  sid bigint := reaktor.sysID(metakey);
begin
  if sid is null then
    sid := nextval('reaktor.sys_seq');
    perform reaktor.putSys(sid, 'meta', metakey);
    perform reaktor.putSys(sid, 'caption', caption);
  end if;
  return sid;
end $$;

-- Storage classes of the atom types: the value column of reaktor.a each one uses.
select reaktor.assertClass('za.co.pelvito.C_' || t.name, null, 'reaktor.a', t.col)
from (values ('REF', 'big'), ('EID', 'big'), ('ELEM', 'big'), ('ENUM', 'big'), ('EIGER', 'big'),
             ('BOOLEAN', 'big'), ('LABEL', 'str'), ('TEXT', 'str'), ('URI', 'str'), ('URL', 'str'),
             ('UUID', 'str'), ('TAGS', 'str'), ('BITS', 'str'), ('ENCODED', 'str'), ('EAV', 'str'),
             ('HORIZON', 'ts'), ('DOUBLE', 'dbl'), ('BLOB', 'bin'), ('BYTES', 'bin')) as t(name, col);

-- ---------------------------------------------------------------------------------------------
-- Nodes
-- ---------------------------------------------------------------------------------------------

create or replace function reaktor.insertNode(nid bigint, ncid bigint, nsid bigint, nid0 bigint, nid1 bigint)
returns bigint language plpgsql as $$
begin
  insert into reaktor.n (id, cid, sid, id0, id1) values (nid, ncid, nsid, nid0, nid1);
  if nid0 is not null then
    insert into reaktor.nn (iid, xid) values (nid0, nid) on conflict do nothing;
  end if;
  if nid1 is not null then
    insert into reaktor.nn (iid, xid) values (nid1, nid) on conflict do nothing;
  end if;
  perform reaktor.notify(4, 'reaktor', nid, ncid, reaktor.delta(null, null, null, nsid, nid0, nid1));
  return nid;
end $$;

-- Moves a node to another super node and/or other edge ends.
create or replace function reaktor.assignNode(nid bigint, nsid bigint, nid0 bigint, nid1 bigint)
returns bigint language plpgsql as $$
declare
  old reaktor.n%rowtype;
begin
  select * into old from reaktor.n where id = nid;
  if not found then
    raise exception 'reaktor.assignNode: no node %', nid;
  end if;
  update reaktor.n set sid = nsid, id0 = nid0, id1 = nid1 where id = nid;
  delete from reaktor.nn where xid = nid;
  if nid0 is not null then
    insert into reaktor.nn (iid, xid) values (nid0, nid) on conflict do nothing;
  end if;
  if nid1 is not null then
    insert into reaktor.nn (iid, xid) values (nid1, nid) on conflict do nothing;
  end if;
  perform reaktor.notify(5, 'reaktor', nid, old.cid, reaktor.delta(old.sid, old.id0, old.id1, nsid, nid0, nid1));
  return nid;
end $$;

create or replace function reaktor.deleteNode(nid bigint)
returns bigint language plpgsql as $$
declare
  old reaktor.n%rowtype;
begin
  select * into old from reaktor.n where id = nid;
  if not found then
    return null;
  end if;
  delete from reaktor.a where id = nid;
  delete from reaktor.e where id = nid;
  delete from reaktor.nn where xid = nid or iid = nid;
  delete from reaktor.n where id = nid;
  perform reaktor.notify(6, 'reaktor', nid, old.cid, reaktor.delta(old.sid, old.id0, old.id1, null, null, null));
  return nid;
end $$;

-- ---------------------------------------------------------------------------------------------
-- Atom values. The writers are named reaktor.set<TYPE>(key, storage id, value) after the
-- storage class za.co.pelvito.C_<TYPE>; a null value removes the atom's value.
-- ---------------------------------------------------------------------------------------------

create or replace function reaktor.setAtom(nid bigint, nfid bigint, vbig bigint, vstr text, vts timestamp,
                                           vdbl double precision, vbin bytea)
returns bigint language plpgsql as $$
begin
  if vbig is null and vstr is null and vts is null and vdbl is null and vbin is null then
    delete from reaktor.a where id = nid and fid = nfid;
  else
    insert into reaktor.a (id, fid, big, str, ts, dbl, bin) values (nid, nfid, vbig, vstr, vts, vdbl, vbin)
      on conflict (id, fid) do update
        set big = excluded.big, str = excluded.str, ts = excluded.ts, dbl = excluded.dbl, bin = excluded.bin;
  end if;
  perform reaktor.notify(2, 'reaktor', nid, (select cid from reaktor.n where id = nid), null);
  return nid;
end $$;

-- A key atom also records the reference in reaktor.e.
create or replace function reaktor.setKeyAtom(nid bigint, nfid bigint, ref bigint)
returns bigint language plpgsql as $$
begin
  delete from reaktor.e where id = nid and fid = nfid;
  if ref is not null then
    insert into reaktor.e (id, fid, eid) values (nid, nfid, ref);
  end if;
  return reaktor.setAtom(nid, nfid, ref, null, null, null, null);
end $$;

create or replace function reaktor.setREF(nid bigint, nfid bigint, val bigint) returns bigint language sql as
$$ select reaktor.setKeyAtom(nid, nfid, val) $$;
create or replace function reaktor.setEID(nid bigint, nfid bigint, val bigint) returns bigint language sql as
$$ select reaktor.setKeyAtom(nid, nfid, val) $$;
create or replace function reaktor.setELEM(nid bigint, nfid bigint, val bigint) returns bigint language sql as
$$ select reaktor.setKeyAtom(nid, nfid, val) $$;
create or replace function reaktor.setENUM(nid bigint, nfid bigint, val bigint) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, val, null, null, null, null) $$;
create or replace function reaktor.setEIGER(nid bigint, nfid bigint, val bigint) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, val, null, null, null, null) $$;
create or replace function reaktor.setBOOLEAN(nid bigint, nfid bigint, val bigint) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, val, null, null, null, null) $$;
create or replace function reaktor.setLABEL(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setTEXT(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setURI(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setURL(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setUUID(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setTAGS(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setBITS(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setENCODED(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setEAV(nid bigint, nfid bigint, val text) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, val, null, null, null) $$;
create or replace function reaktor.setHORIZON(nid bigint, nfid bigint, val timestamp) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, null, val, null, null) $$;
create or replace function reaktor.setDOUBLE(nid bigint, nfid bigint, val double precision) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, null, null, val, null) $$;
create or replace function reaktor.setBLOB(nid bigint, nfid bigint, val bytea) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, null, null, null, val) $$;
create or replace function reaktor.setBYTES(nid bigint, nfid bigint, val bytea) returns bigint language sql as
$$ select reaktor.setAtom(nid, nfid, null, null, null, null, val) $$;

-- Removes every entry of a composite (list, set, map) atom before it is written again.
create or replace function reaktor.clearComposite(nid bigint, storage bigint)
returns bigint language plpgsql as $$
begin
  delete from reaktor.a where id = nid and (fid = storage or fid in
    (select s.id from reaktor.sys s where s.att = 'root' and s.sys = storage::text));
  delete from reaktor.e where id = nid and (fid = storage or fid in
    (select s.id from reaktor.sys s where s.att = 'root' and s.sys = storage::text));
  return nid;
end $$;

create or replace function reaktor.getByteArray(nid bigint, nfid bigint) returns bytea language sql stable as
$$ select bin from reaktor.a where id = nid and fid = nfid $$;

-- ---------------------------------------------------------------------------------------------
-- The node stream read by za.co.pelvito.base.sql.SQLStream, ordered by id, ctrl, sysid. For each
-- node: a header row (ctrl 0: sysid = -class id, big = super id), a hyperspace row (ctrl 1:
-- sysid = start id, big = end id) and one row per atom value (ctrl 2: sysid = storage id, value
-- in big, str, ts or dbl). Keys of other contexts the nodes use come first as rows with their
-- negative local id and the key's uri in str.
-- ---------------------------------------------------------------------------------------------

create or replace function reaktor.stream(keys bigint[])
returns table (id bigint, sysid bigint, big bigint, str text, ts timestamp, dbl double precision, ctrl integer)
language sql stable as $$
  with nodes as (select n.* from reaktor.n n where n.id = any(keys)),
  peers as (
    select x.pid from (
      select nodes.sid as pid from nodes union select nodes.id0 from nodes union select nodes.id1 from nodes
      union select e.eid from reaktor.e e join nodes on e.id = nodes.id) x
    where x.pid < 0)
  select p.id, null::bigint, null::bigint, p.peer, null::timestamp, null::double precision, -1
    from reaktor.peer p join peers on p.id = peers.pid
  union all
  select nodes.id, -nodes.cid, nodes.sid, null, null, null, 0 from nodes
  union all
  select nodes.id, nodes.id0, nodes.id1, null, null, null, 1 from nodes
  union all
  select a.id, a.fid, a.big, a.str, a.ts, a.dbl, 2 from reaktor.a a join nodes on a.id = nodes.id
$$;
