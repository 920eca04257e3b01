-- Tables of the scan tracker (T-SQL): one threads row per saved thread, one transactions row per call.
create table threads (
	id int identity primary key,
	thread varchar(100),
	thread_started datetime,
	thread_finished datetime
);

create table transactions (
	thread_id int,
	trans_date_time datetime,
	pcc varchar(100),
	[user] varchar(100),
	webservice_method varchar(255),
	request nvarchar(max),
	response nvarchar(max),
	response_received datetime,
	client_class varchar(255)
);
