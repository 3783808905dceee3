create table study (
    study_uid varchar(64) primary key,
    patient_name varchar(256),
    modality varchar(16),
    is_order boolean default false
);
