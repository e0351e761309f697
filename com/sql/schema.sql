-- Tables of the com module, and the rows it needs to start with.
-- Load into database oa: mysql -h127.0.0.1 -uroot oa < com/sql/schema.sql

CREATE TABLE IF NOT EXISTS users (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(100) NOT NULL,
  pwd varchar(32) NOT NULL DEFAULT '',
  pwdRaw varchar(100) NOT NULL DEFAULT '',
  realName varchar(100) NOT NULL DEFAULT '',
  gender int NOT NULL DEFAULT 0,
  marriaged int NOT NULL DEFAULT 0,
  mobile varchar(50) NOT NULL DEFAULT '',
  phone varchar(50) NOT NULL DEFAULT '',
  state varchar(50) NOT NULL DEFAULT '',
  city varchar(50) NOT NULL DEFAULT '',
  address varchar(255) NOT NULL DEFAULT '',
  postCode varchar(20) NOT NULL DEFAULT '',
  IDCard varchar(50) NOT NULL DEFAULT '',
  picture varchar(255) NOT NULL DEFAULT '',
  hobbies varchar(255) NOT NULL DEFAULT '',
  email varchar(100) NOT NULL DEFAULT '',
  QQ varchar(50) NOT NULL DEFAULT '',
  proxy varchar(100) NOT NULL DEFAULT '',
  MSN varchar(100) NOT NULL DEFAULT '',
  birthday date NULL,
  regDate datetime NULL,
  isValid int NOT NULL DEFAULT 1,
  diskSpaceAllowed bigint NOT NULL DEFAULT 0,
  rankCode varchar(50) NOT NULL DEFAULT '',
  personNo varchar(50) NOT NULL DEFAULT '',
  userType varchar(50) NOT NULL DEFAULT '',
  duty varchar(100) NOT NULL DEFAULT '',
  party varchar(100) NOT NULL DEFAULT '',
  resume text NULL,
  photo varchar(255) NOT NULL DEFAULT '',
  unitCode varchar(50) NULL,
  isPass int NOT NULL DEFAULT 0,
  entryDate date NULL,
  PRIMARY KEY (id),
  UNIQUE KEY (name)
) DEFAULT CHARSET=utf8mb4;

-- the user's own privileges
CREATE TABLE IF NOT EXISTS user_priv (
  userName varchar(100) NOT NULL,
  priv varchar(100) NOT NULL,
  PRIMARY KEY (userName, priv)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_role (
  code varchar(50) NOT NULL,
  description varchar(255) NOT NULL DEFAULT '',
  orders int NOT NULL DEFAULT 0,
  diskQuota bigint NOT NULL DEFAULT -1,
  msgSpaceQuota bigint NOT NULL DEFAULT -1,
  unitCode varchar(50) NULL,
  isSystem int NOT NULL DEFAULT 0,
  isDeptManager int NOT NULL DEFAULT 0,
  rankCode varchar(50) NULL,
  roleType int NOT NULL DEFAULT 0,
  PRIMARY KEY (code)
) DEFAULT CHARSET=utf8mb4;

-- the roles a user holds
CREATE TABLE IF NOT EXISTS user_of_role (
  userName varchar(100) NOT NULL,
  roleCode varchar(50) NOT NULL,
  PRIMARY KEY (userName, roleCode)
) DEFAULT CHARSET=utf8mb4;

-- the groups a user belongs to
CREATE TABLE IF NOT EXISTS user_of_group (
  userName varchar(100) NOT NULL,
  groupCode varchar(50) NOT NULL,
  PRIMARY KEY (userName, groupCode)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_role_priv (
  roleCode varchar(50) NOT NULL,
  priv varchar(100) NOT NULL,
  PRIMARY KEY (roleCode, priv)
) DEFAULT CHARSET=utf8mb4;

-- the departments a role administers
CREATE TABLE IF NOT EXISTS user_role_dept (
  roleCode varchar(50) NOT NULL,
  deptCode varchar(50) NOT NULL,
  PRIMARY KEY (roleCode, deptCode)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_setup (
  userName varchar(100) NOT NULL,
  msgSpaceAllowed bigint NOT NULL DEFAULT 0,
  PRIMARY KEY (userName)
) DEFAULT CHARSET=utf8mb4;

-- a department; isUnit marks a unit (company), which its sub-departments belong to
CREATE TABLE IF NOT EXISTS department (
  code varchar(50) NOT NULL,
  name varchar(100) NOT NULL DEFAULT '',
  parentCode varchar(50) NOT NULL DEFAULT '',
  isUnit int NOT NULL DEFAULT 0,
  PRIMARY KEY (code)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dept_user (
  id int NOT NULL AUTO_INCREMENT,
  deptCode varchar(50) NOT NULL,
  userName varchar(100) NOT NULL,
  title varchar(100) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- a job number (account) bound to a user
CREATE TABLE IF NOT EXISTS account (
  name varchar(50) NOT NULL,
  userName varchar(100) NOT NULL DEFAULT '',
  unitCode varchar(50) NULL,
  PRIMARY KEY (name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS oa_portal (
  id int NOT NULL AUTO_INCREMENT,
  userName varchar(100) NOT NULL,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS oa_slide_menu_group (
  id int NOT NULL AUTO_INCREMENT,
  userName varchar(100) NOT NULL,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- quick-menu entries; those with an empty userName are the defaults a new user gets
CREATE TABLE IF NOT EXISTS oa_favorite (
  id int NOT NULL AUTO_INCREMENT,
  userName varchar(100) NOT NULL DEFAULT '',
  name varchar(100) NOT NULL,
  url varchar(255) NOT NULL DEFAULT '',
  orders int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS oa_log (
  id int NOT NULL AUTO_INCREMENT,
  userName varchar(100) NULL,
  ip varchar(50) NOT NULL DEFAULT '',
  logType int NOT NULL DEFAULT 0,
  content text NULL,
  logTime datetime NOT NULL,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS oa_online (
  name varchar(100) NOT NULL,
  PRIMARY KEY (name)
) DEFAULT CHARSET=utf8mb4;

-- forum members
CREATE TABLE IF NOT EXISTS Member (
  RegName varchar(100) NOT NULL,
  Email varchar(100) NOT NULL DEFAULT '',
  OICQ varchar(50) NOT NULL DEFAULT '',
  RealPic varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (RegName)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sq_chatroom (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(100) NOT NULL,
  topic varchar(255) NOT NULL DEFAULT '',
  peopleNum int NOT NULL DEFAULT 100,
  playMusic int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sq_roomemcee (
  name varchar(100) NOT NULL,
  room varchar(100) NOT NULL,
  sort int NOT NULL DEFAULT 0,
  PRIMARY KEY (name, room)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sq_message (
  id int NOT NULL AUTO_INCREMENT,
  room varchar(100) NOT NULL,
  nick varchar(100) NOT NULL,
  saytoname varchar(100) NOT NULL DEFAULT '',
  expression varchar(100) NOT NULL DEFAULT '',
  addimg varchar(255) NOT NULL DEFAULT '',
  color varchar(50) NOT NULL DEFAULT '',
  say text NULL,
  isSecret int NOT NULL DEFAULT 0,
  talktime datetime NOT NULL,
  action varchar(50) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- user admin, password admin
INSERT IGNORE INTO users (name, pwd, realName, isValid, unitCode, regDate)
  VALUES ('admin', '21232f297a57a5a743894a0e4a801fc3', '管理员', 1, 'root', now());
INSERT IGNORE INTO user_setup (userName) VALUES ('admin');
INSERT IGNORE INTO Member (RegName) VALUES ('admin');
INSERT IGNORE INTO department (code, name, parentCode, isUnit) VALUES ('root', '总公司', '', 1);
INSERT INTO sq_chatroom (name, topic) SELECT '大厅', '自由交流' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM sq_chatroom);
