// The `fields` query parameter: id,name,project(id,name),project.name,comments($skip:1,$top:2)(id),reporter(@u);@u:id,login
grammar Fields;

fieldsQuery : fields (';' projections)? EOF ;

projections : projection (';' projection)* ;

projection : projectionRef ':' fields ;

projectionRef : '@' name=ID ;

fields : f+=field (',' f+=field)* ;

field : name=ID page? ('(' fields ')' | '.' field | '(' projectionRef ')')? ;

page : '(' param (',' param)* ')' ;

param : key=(SKIP_PARAM | TOP_PARAM) ':' value=INT ;

SKIP_PARAM : '$skip' ;
TOP_PARAM : '$top' ;
ID : [a-zA-Z_$] [a-zA-Z0-9_$\-]* ;
INT : '-'? [0-9]+ ;
WS : [ \t\r\n]+ -> skip ;
