.assembly extern mscorlib {}
.assembly hello {}
.method static void main() cil managed
{
    .entrypoint
    ldstr "Hello, world!"
    call void [mscorlib]System.Console::WriteLine(string)
    ret
}
